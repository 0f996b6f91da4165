/*
 * Stand-in for the handset's runtime, not the phone's own code: drawing on an AWT image.
 */
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Graphics
{
    private final Graphics2D g;

    Graphics(BufferedImage image)
    {
        g = image.createGraphics();
    }

    public static int getColorOfRGB(int r, int g, int b)
    {
        return (r & 255) << 16 | (g & 255) << 8 | (b & 255);
    }

    public void setColor(int color)
    {
        g.setColor(new Color(color));
    }

    public void fillRect(int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    /**
     * y is the baseline. The phone's font draws nothing for a NUL character.
     */
    public void drawString(String s, int x, int y)
    {
        g.drawString(s.replace("\0", ""), x, y);
    }
}
