// Stand-in for Minecraft's AlwaysSelectedEntryListWidget (class_4280): rows laid from top + header downward,
// itemHeight apart, rowWidth wide and centred. No scrolling: the rows that fit are drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> implements class_364, class_4068 {
    private final int width, height, top, itemHeight, headerHeight;
    private final List<E> entries = new ArrayList<>();
    private E focused;

    /**
     * The client argument is dropped here; Minecraft's list keeps it.
     */
    public class_4280(class_310 client, int width, int height, int top, int itemHeight, int headerHeight) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.itemHeight = itemHeight;
        this.headerHeight = headerHeight;
    }

    public int method_25322() { return 220; }

    public int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public void method_25339() { entries.clear(); }

    public E method_25336() { return focused; }

    private int rowsThatFit() { return Math.min(entries.size(), (height - headerHeight) / itemHeight); }

    private int rowLeft() { return width / 2 - method_25322() / 2; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int left = rowLeft();
        for (int i = 0; i < rowsThatFit(); i++) {
            int y = top + headerHeight + i * itemHeight;
            boolean hovered = mouseX >= left && mouseX < left + method_25322() && mouseY >= y && mouseY < y + itemHeight;
            entries.get(i).method_25343(context, i, y, left, method_25322(), itemHeight, mouseX, mouseY, hovered, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - top - headerHeight) / itemHeight);
        if (mouseX < rowLeft() || mouseX >= rowLeft() + method_25322() || row < 0 || row >= rowsThatFit()) return false;
        // A row is focused here even when its entry ignores the click; Minecraft's list focuses it
        // only when the entry handles it.
        focused = entries.get(row);
        focused.method_25402(mouseX, mouseY, button);
        return true;
    }

    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract class_2561 method_37006();
    }
}
