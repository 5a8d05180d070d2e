// Stand-in for Minecraft's ClickableWidget (class_339): a widget's bounds and message.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    /**
     * Final here; Minecraft's widget can move after construction.
     */
    protected final int x, y, width, height;
    protected class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) { this.message = message; }
}
