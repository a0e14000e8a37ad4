// Stand-in for the host mod's (SLR) datapack gate handling: a gate's bound dungeon id ("slr_datapack_gate_binding"),
// its generation state and the entry into its generated instance.
package net.solocraft.dungeon;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.util.DungeonArrival;

public final class DatapackDungeonGateHandler {
    public static final String BINDING = "slr_datapack_gate_binding";
    public static final String GENERATING = "slr_datapack_gate_generating";
    public static final String INSTANCE = "slr_datapack_gate_instance";

    private DatapackDungeonGateHandler() {
    }

    /** The dungeon the gate is bound to; empty while none is chosen. */
    public static Optional<ResourceLocation> binding(DatapackGateEntity gate) {
        String id = gate.getPersistentData().getString(BINDING);
        return id.isBlank() ? Optional.empty() : Optional.ofNullable(ResourceLocation.tryParse(id));
    }

    /** Generation has finished and left an instance id. */
    public static boolean isGenerated(DatapackGateEntity gate) {
        CompoundTag data = gate.getPersistentData();
        return !data.getBoolean(GENERATING) && !data.getString(INSTANCE).isBlank();
    }

    /** No dungeon is bound yet, so the gate waits for one to be chosen. */
    public static boolean isAwaitingSelection(DatapackGateEntity gate) {
        return binding(gate).isEmpty();
    }

    /** Binds the player to the gate's generated instance and takes them to its start. */
    public static void enter(ServerPlayer player, DatapackGateEntity gate) {
        if (!isGenerated(gate)) return;
        UUID instanceId;
        try {
            instanceId = UUID.fromString(gate.getPersistentData().getString(INSTANCE));
        } catch (IllegalArgumentException invalid) {
            return;
        }
        DungeonInstanceSavedData.Instance instance = DungeonInstanceSavedData.get(player.getServer()).getInstance(instanceId).orElse(null);
        if (instance == null || instance.playerStart().isEmpty()) return;
        ServerLevel destination = player.getServer().getLevel(instance.dimension());
        if (destination == null) return;
        player.getPersistentData().putString("slr_dungeon_instance", instanceId.toString());
        BlockPos start = instance.playerStart().get();
        DungeonArrival.arrive(player, destination, start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D);
    }
}
