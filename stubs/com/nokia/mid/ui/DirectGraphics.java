/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the image drawing
 * that the game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;

    /** Draws image at x, y by a MIDP anchor; FLIP_HORIZONTAL mirrors it, 0 draws it as it is. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
