// Stand-in for the host mod's (SLR) variables: per-player variables (money, stats, rank) reached through
// entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null), and world variables kept in the overworld's saved data.
package net.solocraft.network;

import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.SavedData;

public class SololevelingModVariables {
    /** Makes an entity's variables the first time they are asked for; the entity keeps that one live object. */
    public static final Function<Entity, PlayerVariables> PLAYER_VARIABLES_CAPABILITY = entity -> new PlayerVariables();

    public static class PlayerVariables {
        public double golds;
        public double Strength;
        public double Vitality;
        public double Intelligence;
        public double Speed;
        public double perception;
        public double Level;
        /** 0 = not ranked, 1..6 = E..S. */
        public double HunterRank;
        public double Classes;
        public String hunterClassId = "";
        public String classStyle = "";
        /** A registered hunter. */
        public boolean Player;
        public boolean dungeoning;
        public double castleClears;
        public boolean killedBoss;

        /** Client and server share these objects in the stand-in, so there is nothing to send. */
        public void syncPlayerVariables(Entity entity) {
        }
    }

    public static class MapVariables extends SavedData {
        public static final String DATA_NAME = "sololeveling_worldvars";
        private static final MapVariables CLIENT_SIDE = new MapVariables();

        /** Cleared gate UUIDs, each followed by a comma. */
        public String GatesCleared = "";
        public boolean firstNaturalGateSpawned;

        /** The world's variables, from the overworld whatever level is passed; a client gets its own copy. */
        public static MapVariables get(LevelAccessor world) {
            if (world instanceof ServerLevel level) {
                return level.getServer().overworld().getDataStorage()
                        .computeIfAbsent(new SavedData.Factory<>(MapVariables::new, MapVariables::load), DATA_NAME);
            }
            return CLIENT_SIDE;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putString("GatesCleared", GatesCleared);
            tag.putBoolean("firstNaturalGateSpawned", firstNaturalGateSpawned);
            return tag;
        }

        public static MapVariables load(CompoundTag tag, HolderLookup.Provider registries) {
            MapVariables variables = new MapVariables();
            variables.GatesCleared = tag.getString("GatesCleared");
            variables.firstNaturalGateSpawned = tag.getBoolean("firstNaturalGateSpawned");
            return variables;
        }
    }
}
