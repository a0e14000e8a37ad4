// Stand-in for the host mod's (SLR) generated dungeon instances: per instance id, the dimension it is in and where
// players start; kept in the overworld's saved data.
package net.solocraft.dungeon.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class DungeonInstanceSavedData extends SavedData {
    public static final String DATA_NAME = "sololeveling_dungeon_instances";

    private final Map<UUID, Instance> instances = new LinkedHashMap<>();

    public static DungeonInstanceSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(DungeonInstanceSavedData::new, DungeonInstanceSavedData::load), DATA_NAME);
    }

    public Optional<Instance> getInstance(UUID instanceId) {
        return Optional.ofNullable(instances.get(instanceId));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Instance> entry : instances.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", entry.getKey());
            row.putString("dimension", entry.getValue().dimension().location().toString());
            entry.getValue().playerStart().ifPresent(start -> {
                row.putInt("startX", start.getX());
                row.putInt("startY", start.getY());
                row.putInt("startZ", start.getZ());
            });
            list.add(row);
        }
        tag.put("instances", list);
        return tag;
    }

    public static DungeonInstanceSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DungeonInstanceSavedData data = new DungeonInstanceSavedData();
        ListTag list = tag.getList("instances", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(row.getString("dimension")));
            Optional<BlockPos> start = row.contains("startX")
                    ? Optional.of(new BlockPos(row.getInt("startX"), row.getInt("startY"), row.getInt("startZ"))) : Optional.empty();
            data.instances.put(row.getUUID("id"), new Instance(dimension, start));
        }
        return data;
    }

    public record Instance(ResourceKey<Level> dimension, Optional<BlockPos> playerStart) {
    }
}
