// Stand-in for Minecraft's NativeImageBackedTexture (class_1043): a texture made from a NativeImage.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    final class_1011 image;

    /**
     * Ignores the name and uploads nothing to the GPU, unlike Minecraft's texture.
     */
    public class_1043(Supplier<String> name, class_1011 image) { this.image = image; }
}
