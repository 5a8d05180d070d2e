// Stand-in for Minecraft's Screen (class_437): draws its children in order and hands a click to them in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    /**
     * Nothing here sets the client, size or text renderer; Minecraft's screen fills them when it
     * is opened.
     */
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected final class_2561 field_22785;
    protected class_327 field_22793;
    final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    protected void method_25426() { }

    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (Object child : children) {
            if (child instanceof class_4068 drawable) drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (Object child : new ArrayList<>(children)) {
            if (child instanceof class_364 element && element.method_25402(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public void method_25419() { field_22787.method_1507(null); }
}
