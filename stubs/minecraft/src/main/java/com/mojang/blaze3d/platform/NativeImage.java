// Stand-in for the game's NativeImage: Minecraft 26.1.2 and Fabric are not served here, so this holds only
// the members the mod calls, doing their plain work.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** ARGB pixels in memory, written as a real PNG. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    /** Scales the given rectangle of this image onto the whole target, nearest neighbour. */
    public void resizeSubRectTo(int x, int y, int rectWidth, int rectHeight, NativeImage target) {
        for (int ty = 0; ty < target.height; ty++) {
            for (int tx = 0; tx < target.width; tx++) {
                int sx = x + tx * rectWidth / target.width;
                int sy = y + ty * rectHeight / target.height;
                target.setPixel(tx, ty, getPixel(sx, sy));
            }
        }
    }

    public void writeToFile(Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG writer missing");
    }

    @Override
    public void close() {
        pixels = new int[0];
    }
}
