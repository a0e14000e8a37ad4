// Stand-in for the host mod's (SLR) gate: a standing portal of a fixed rank (from its entity type) whose lifetime
// is kept in persistent "PortalLife"; a player's right click prepares the entry and then takes them into the dungeon,
// and when the dungeon's boss falls the gate is cleared and the player comes back out beside it.
package net.solocraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.solocraft.guild.GuildGateHelper;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.PortalPerTickProcedure;
import net.solocraft.util.DungeonArrival;

public class PortalEntity extends Entity {
    /** The player's persistent key naming the gate whose dungeon they are in. */
    public static final String ENTERED_GATE = "slr_entered_gate";

    private final int rank;
    private final String theme;

    public PortalEntity(EntityType<? extends PortalEntity> type, Level level, int rank, String theme) {
        super(type, level);
        this.rank = rank;
        this.theme = theme;
    }

    /** 1..6 for E..S, from the portal type. */
    public int getRank() { return rank; }

    /** What the dungeon behind the gate is, e.g. "Sewers". */
    public String getTheme() { return theme; }

    @Override
    public void baseTick() {
        super.baseTick();
        PortalPerTickProcedure.execute(level(), getX(), getY(), getZ(), this);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide() || !(player instanceof ServerPlayer serverPlayer)) return InteractionResult.SUCCESS;
        if (!GuildGateHelper.prepareGateEntry(level(), this, player)) enter(serverPlayer);
        return InteractionResult.SUCCESS;
    }

    /** Takes the player into this gate's dungeon: an area far east of the gate in the same level. */
    protected void enter(ServerPlayer player) {
        player.getPersistentData().putUUID(ENTERED_GATE, getUUID());
        DungeonArrival.arrive(player, (ServerLevel) level(), getX() + DungeonArrival.DUNGEON_OFFSET, getY(), getZ());
    }

    /**
     * The boss of the dungeon the player is in has fallen: the gate they came through is marked cleared (which closes
     * it) and they come back out beside it. False when they are in no open gate's dungeon.
     */
    public static boolean bossDefeated(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        Entity gate = data.hasUUID(ENTERED_GATE) ? GuildGateHelper.findGate(player.serverLevel(), data.getUUID(ENTERED_GATE)) : null;
        data.remove(ENTERED_GATE);
        if (gate == null) return false;
        double x = gate.getX() + 2.0D, y = gate.getY(), z = gate.getZ();
        GuildGateHelper.markGateCleared(player.serverLevel(), gate.getUUID().toString());
        player.teleportTo(x, y, z);
        player.getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> vars.dungeoning = false);
        return true;
    }
}
