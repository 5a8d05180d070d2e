// Stand-in for Minecraft's TextRenderer (class_327): only a type here, the stand-in DrawContext draws no glyphs.
package net.minecraft;

public class class_327 {
}
