// Stand-in for Minecraft's attribute of one entity: a base value (modifiers are not modelled).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public void setBaseValue(double baseValue) { this.baseValue = baseValue; }

    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
