/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it wraps a MIDP Graphics
 * in a DirectGraphics whose mirrored drawing is Graphics.drawRegion with Sprite.TRANS_MIRROR.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                if ((manipulation & FLIP_HORIZONTAL) == 0)
                {
                    graphics.drawImage(image, x, y, anchor);
                    return;
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // The anchor is resolved here and the region drawn at TOP|LEFT, which the host
                // places exactly; its other anchors land 1 px off.
                if ((anchor & Graphics.HCENTER) != 0)
                    x -= width / 2;
                else if ((anchor & Graphics.RIGHT) != 0)
                    x -= width;
                if ((anchor & Graphics.VCENTER) != 0)
                    y -= height / 2;
                else if ((anchor & Graphics.BOTTOM) != 0)
                    y -= height;
                graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
