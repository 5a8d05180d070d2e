// Stand-in for Minecraft's DrawContext (class_332). No renderer: each draw call becomes one line of text,
// so that a frame can be read.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class class_332 {
    public final List<String> lines = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        lines.add(String.format("fill %d,%d %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        lines.add(String.format("text %d,%d #%08X %s", x, y, color, text));
        // Assumes six pixels per character; Minecraft measures each glyph with the text renderer,
        // which this ignores.
        return x + 6 * text.length();
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25300(renderer, text.literal(), centerX, y, color);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        lines.add(String.format("text centred %d,%d #%08X %s", centerX, y, color, text));
    }

    public void method_25290(Function<class_2960, class_1921> layer, class_2960 id, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        class_1044 texture = class_310.method_1551().method_1531().textures.get(id);
        String state = texture instanceof class_1043 t ? "registered " + t.image.method_4307() + "x" + t.image.method_4323() : "missing";
        lines.add(String.format("texture %d,%d %dx%d %s %s", x, y, width, height, layer.apply(id).texture(), state));
    }
}
