// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the two triangle
// calls the game makes, drawn on the MIDP Graphics it wraps in the RGB part of the ARGB colour.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        // Alpha is dropped, so translucent colours draw opaque here.
        g.setColor(argb & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(old);
    }
}
