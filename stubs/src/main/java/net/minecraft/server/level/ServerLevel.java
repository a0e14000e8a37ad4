// Stand-in for Minecraft's server-side level: a dimension of the stand-in server with its seed, saved data,
// players and a per-tick update of its clocks and entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final RandomSource random;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.dataStorage = dataStorage;
        this.random = RandomSource.create(seed ^ dimension.location().hashCode());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    /** Adds an entity unless a listener of the join event cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        return super.addFreshEntity(entity);
    }

    public long getSeed() { return seed; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public GameRules getGameRules() { return server.getGameRules(); }

    public RandomSource getRandom() { return random; }

    /** The world spawn: the surface at x = 0, z = 0. */
    public BlockPos getSharedSpawnPos() {
        // Minecraft takes the spawn from the level data; this stub always uses the surface at 0,
        // 0.
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /** Sends particles to the players nearby; the stand-in draws none, and returns how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        int seen = 0;
        for (ServerPlayer player : players()) {
            if (player.distanceToSqr(x, y, z) < 32.0D * 32.0D) seen++;
        }
        return seen;
    }

    /** Runs one level tick: the clocks advance and every entity is ticked. */
    public void tick() {
        gameTime++;
        // Advances even with doDaylightCycle off, unlike Minecraft.
        dayTime++;
        tickEntities();
    }
}
