// Stand-in for the host mod's (SLR) gate helper: which entities are gates, their rank and label, guild reservations,
// the entry check, and clearing a gate. Gate state lives in the gate entity's persistent data.
package net.solocraft.guild;

import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.entity.PortalEntity;
import net.solocraft.network.SololevelingModVariables;

public final class GuildGateHelper {
    public static final String INTERACTED = "slr_guild_gate_interacted";
    public static final String PROCEDURAL_RANK = "slr_procedural_rank";
    public static final String RESERVED_GUILD = "slr_guild_gate_reserved_guild";
    public static final String RESERVED_GUILD_NAME = "slr_guild_gate_reserved_name";
    private static final String[] RANK_LETTERS = {"E", "D", "C", "B", "A", "S"};

    private GuildGateHelper() {
    }

    /** A gate (any portal type, including datapack gates) that is still in the world. */
    public static boolean isDeployableGate(Entity entity) {
        return entity instanceof PortalEntity && !entity.isRemoved();
    }

    /** 1..6 (E..S): the "slr_procedural_rank" letter when one is set, else the portal type's rank; 1 for a non-gate. */
    public static int gateRank(Entity gate) {
        if (gate == null) return 1;
        String letter = gate.getPersistentData().getString(PROCEDURAL_RANK).trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < RANK_LETTERS.length; i++) {
            if (RANK_LETTERS[i].equals(letter)) return i + 1;
        }
        return gate instanceof PortalEntity portal ? portal.getRank() : 1;
    }

    /** The gate's custom name, else "<rank>-Rank <theme> Gate"; null for a non-gate. */
    public static String gateLabel(Entity gate) {
        if (!(gate instanceof PortalEntity portal)) return null;
        if (gate.getCustomName() != null) return gate.getCustomName().getString();
        return RANK_LETTERS[gateRank(gate) - 1] + "-Rank " + portal.getTheme() + " Gate";
    }

    /** The gate with this UUID in the level, or null when there is none. */
    public static Entity findGate(ServerLevel level, UUID gateId) {
        if (level == null || gateId == null) return null;
        Entity entity = level.getEntity(gateId);
        return isDeployableGate(entity) ? entity : null;
    }

    public static boolean isGateReserved(Entity gate) {
        return gate != null && gate.getPersistentData().hasUUID(RESERVED_GUILD);
    }

    public static void reserveGate(Entity gate, GuildData guild) {
        CompoundTag data = gate.getPersistentData();
        data.putUUID(RESERVED_GUILD, guild.id);
        data.putString(RESERVED_GUILD_NAME, guild.name == null ? "" : guild.name);
    }

    public static void clearReservation(Entity gate) {
        if (gate == null) return;
        gate.getPersistentData().remove(RESERVED_GUILD);
        gate.getPersistentData().remove(RESERVED_GUILD_NAME);
    }

    public static String reservedGuildName(Entity gate) {
        return gate == null ? "" : gate.getPersistentData().getString(RESERVED_GUILD_NAME);
    }

    public static boolean isGateInteracted(Entity gate) {
        return gate != null && gate.getPersistentData().getBoolean(INTERACTED);
    }

    public static void markGateInteracted(Entity gate) {
        gate.getPersistentData().putBoolean(INTERACTED, true);
    }

    /** Adds the gate to the world's cleared gates (MapVariables.GatesCleared) and closes the gate if it is still open. */
    public static void markGateCleared(ServerLevel level, String gateUuid) {
        if (gateUuid == null || gateUuid.isBlank()) return;
        SololevelingModVariables.MapVariables variables = SololevelingModVariables.MapVariables.get(level);
        if (!variables.GatesCleared.contains(gateUuid)) {
            variables.GatesCleared = variables.GatesCleared + gateUuid + ",";
            variables.setDirty();
        }
        try {
            Entity gate = findGate(level, UUID.fromString(gateUuid));
            if (gate != null) gate.discard();
        } catch (IllegalArgumentException notAUuid) {
            // Only the record is kept.
        }
    }

    /** The guild with a deployment on this gate, or null when no guild is raiding it. */
    public static GuildData findGuildRaidingGate(GuildSavedData data, String gateUuid) {
        if (data == null || gateUuid == null) return null;
        for (GuildData guild : data.allGuilds()) {
            for (GuildDeployment deployment : guild.deployments) {
                if (gateUuid.equals(deployment.gateEntityUUID)) return guild;
            }
        }
        return null;
    }

    /**
     * Checks an entity about to enter the gate: true stops the entry (a player outside the guild that reserved the
     * gate is told so); false lets it go ahead, after marking the gate interacted.
     */
    public static boolean prepareGateEntry(LevelAccessor level, Entity gate, Entity entrant) {
        if (gate == null || entrant == null) return true;
        if (isGateReserved(gate) && level instanceof ServerLevel serverLevel) {
            UUID reservedId = gate.getPersistentData().getUUID(RESERVED_GUILD);
            GuildData entrantGuild = GuildSavedData.get(serverLevel).getGuildForPlayer(entrant.getUUID());
            if (entrantGuild == null || !reservedId.equals(entrantGuild.id)) {
                if (entrant instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.literal("This Gate is reserved by " + reservedGuildName(gate) + "."), true);
                }
                return true;
            }
        }
        markGateInteracted(gate);
        return false;
    }
}
