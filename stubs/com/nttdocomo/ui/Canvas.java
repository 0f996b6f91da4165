/*
 * Stand-in for the handset's runtime, not the phone's own code: a screen the application paints
 * itself. repaint() paints into an image at once; the launcher's window shows that image.
 */
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame
{
    final BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
    private final Graphics graphics = new Graphics(image);

    public abstract void paint(Graphics g);

    public void repaint()
    {
        paint(graphics);
        if (Launcher.window != null)
            Launcher.window.repaint();
    }

    public void processEvent(int type, int param)
    {
    }
}
