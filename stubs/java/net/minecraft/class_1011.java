// Stand-in for Minecraft's NativeImage (class_1011): a decoded PNG and its pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Pixels live in a heap BufferedImage, not Minecraft's native memory.
 */
public class class_1011 {
    private final BufferedImage pixels;

    private class_1011(BufferedImage pixels) { this.pixels = pixels; }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        return new class_1011(image);
    }

    public int method_4307() { return pixels.getWidth(); }

    public int method_4323() { return pixels.getHeight(); }
}
