/*
 * Holds a JSON string, one byte array and an array of byte arrays.
 */
package com.dalbevia.canvaslib;

public class CanvasLibResult {
    public String json = "";
    public byte[] image = null;
    public byte[][] choices = null;
}
