// Stand-in for Minecraft's entity model base class.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/**
 * Empty here, with no animation or render methods.
 */
public abstract class EntityModel<T extends Entity> {
}
