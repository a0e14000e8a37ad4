// Stand-in for Minecraft's game window: a pixel size and a GUI scale (GUI size = pixel size / scale, rounded up).
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        setSize(width, height, guiScale);
    }

    public void setSize(int width, int height, int guiScale) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.guiScale = Math.max(1, guiScale);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }
}
