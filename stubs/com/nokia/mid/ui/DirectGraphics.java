// Stand-in for the phone's Nokia UI API (no registry serves it): draws the 16-bit pixel
// formats 444 and 4444, flipped and rotated as asked, and the triangles onto the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    public static final int FLIP_VERTICAL = 0x4000;

    public static final int TYPE_USHORT_444_RGB = 444;

    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Widens a 4-bit channel at the given shift to 8 bits. */
    private static int channel(int pixel, int shift) {
        return ((pixel >> shift) & 0xf) * 17;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // What is left are the degrees of a counter-clockwise rotation: 0, 90, 180 or 270.
        int degrees = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean quarter = degrees == 90 || degrees == 270;
        int outW = quarter ? height : width;
        int outH = quarter ? width : height;
        int[] argb = new int[width * height];
        for (int sy = 0; sy < height; sy++) {
            for (int sx = 0; sx < width; sx++) {
                int pixel = pixels[offset + sy * scanlength + sx];
                int alpha = 255;
                // Any format other than 4444 is read as 444, where Nokia's API throws
                // IllegalArgumentException for an unsupported format.
                if (format == TYPE_USHORT_4444_ARGB && transparency) {
                    alpha = channel(pixel, 12);
                }
                int fx = flipH ? width - 1 - sx : sx;
                int fy = flipV ? height - 1 - sy : sy;
                int dx = fx;
                int dy = fy;
                if (degrees == 90) {
                    dx = fy;
                    dy = width - 1 - fx;
                } else if (degrees == 180) {
                    dx = width - 1 - fx;
                    dy = height - 1 - fy;
                } else if (degrees == 270) {
                    dx = height - 1 - fy;
                    dy = fx;
                }
                argb[dy * outW + dx] = alpha << 24 | channel(pixel, 8) << 16 | channel(pixel, 4) << 8 | channel(pixel, 0);
            }
        }
        g.drawImage(Image.createRGBImage(argb, outW, outH, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        // Drops the alpha byte, so the triangle is always opaque, unlike Nokia's API, which
        // honours the ARGB alpha.
        g.setColor(argbColor & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(color);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = g.getColor();
        // The alpha byte is dropped here too.
        g.setColor(argbColor & 0xffffff);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(color);
    }
}
