// Stand-in for Minecraft's interaction result.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** True when the interaction was handled (SUCCESS or CONSUME). */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
