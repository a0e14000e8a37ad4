// Stand-in for Minecraft's sound events the code plays; GENERIC_EXPLODE and UI_BUTTON_CLICK are holders as in the game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = create("block.amethyst_block.chime");
    public static final SoundEvent BEACON_ACTIVATE = create("block.beacon.activate");
    public static final SoundEvent BEACON_DEACTIVATE = create("block.beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = create("block.beacon.power_select");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(create("entity.generic.explode"));
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = create("entity.player.attack.knockback");
    public static final SoundEvent PLAYER_ATTACK_STRONG = create("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = create("entity.player.attack.sweep");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(create("ui.button.click"));

    private SoundEvents() {
    }

    /**
     * Events are built unregistered here; Minecraft registers each in the sound event registry,
     * and its holders are registry references.
     */
    private static SoundEvent create(String path) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(path));
    }
}
