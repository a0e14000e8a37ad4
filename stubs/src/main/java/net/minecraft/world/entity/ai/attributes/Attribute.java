// Stand-in for Minecraft's entity attribute: a named number with a default and a range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String name, double defaultValue, double minValue, double maxValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }

    /** The value clamped into the attribute's range. */
    public double sanitizeValue(double value) { return Math.max(minValue, Math.min(maxValue, value)); }

    @Override
    public String toString() { return name; }
}
