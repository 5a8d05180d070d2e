// Stand-in for Minecraft's MinecraftClient (class_310): one client, a fixed window, the current screen,
// the texture manager, and the game thread's task queue, run by runTasks() (the game loop's part).
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final int WINDOW_WIDTH = 640, WINDOW_HEIGHT = 900;
    private static final class_310 INSTANCE = new class_310();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();
    private final class_327 textRenderer = new class_327();
    public class_437 field_1755;

    public static class_310 method_1551() { return INSTANCE; }

    /**
     * Always queued, even on the game thread, where Minecraft runs it at once.
     */
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public class_1060 method_1531() { return textureManager; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) return;
        screen.children.clear();
        screen.field_22787 = this;
        screen.field_22789 = WINDOW_WIDTH;
        screen.field_22790 = WINDOW_HEIGHT;
        screen.field_22793 = textRenderer;
        screen.method_25426();
    }
}
