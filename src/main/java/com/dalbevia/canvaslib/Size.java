/*
 * Mutable pair of public integers, cx and cy, set by the constructor.
 */
package com.dalbevia.canvaslib;

class Size {
    public int cx;
    public int cy;

    Size(int cx, int cy) {
        this.cx = cx;
        this.cy = cy;
    }
}
