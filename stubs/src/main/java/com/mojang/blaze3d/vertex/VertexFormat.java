// Stand-in for Minecraft's vertex format: only a name, since the 3D renderer is not rebuilt.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    public enum Mode {
        LINES
    }
}
