// Stand-in for the host mod's (SLR) natural gate spawning: once a day a gate opens on a dry spot some way from a
// random player; its kind is drawn by weight among procedural gates of each rank and the themed portal types.
package net.solocraft.util;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.network.SololevelingModVariables;

public class GateSpawnerUtil {
    /** Ticks between natural gates (one Minecraft day). */
    public static final long NATURAL_SPAWN_INTERVAL = 24000L;

    private static final List<NaturalGateChoice> CHOICES = List.of(
            new NaturalGateChoice(ProceduralDungeonRank.E, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.D, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.C, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.B, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.A, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.S, true, false, SololevelingModEntities.PORTAL),
            new NaturalGateChoice(ProceduralDungeonRank.D, false, false, SololevelingModEntities.PORTAL_SEWERS),
            new NaturalGateChoice(ProceduralDungeonRank.C, false, false, SololevelingModEntities.PORTAL_1),
            new NaturalGateChoice(ProceduralDungeonRank.B, false, false, SololevelingModEntities.PORTAL_LUSH),
            new NaturalGateChoice(ProceduralDungeonRank.A, false, false, SololevelingModEntities.PORTAL_LAB),
            new NaturalGateChoice(ProceduralDungeonRank.S, false, false, SololevelingModEntities.PORTAL_BERU));

    /** Called every server tick: at each interval of game time, opens a natural gate near a random player of the level. */
    public static void tickNaturalSpawning(ServerLevel level) {
        List<ServerPlayer> players = level.players();
        if (level.getGameTime() <= 0L || level.getGameTime() % NATURAL_SPAWN_INTERVAL != 0L || players.isEmpty()) return;
        RandomSource random = level.getRandom();
        ServerPlayer target = players.get(random.nextInt(players.size()));
        BlockPos site = findDryGateSite(level, target, random);
        if (site != null) spawnEligibleNaturalGate(level, target, site, random);
    }

    /** A surface spot 32 to 96 blocks from the target with no fluid in or under it; null after 16 failed tries. */
    public static BlockPos findDryGateSite(ServerLevel level, Entity target, RandomSource random) {
        for (int attempt = 0; attempt < 16; attempt++) {
            double distance = 32.0D + random.nextDouble() * 64.0D;
            double angle = random.nextDouble() * Math.PI * 2.0D;
            int x = (int) Math.floor(target.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(target.getZ() + Math.sin(angle) * distance);
            BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (pos.getY() > level.getMinBuildHeight() && level.getFluidState(pos).isEmpty() && level.getFluidState(pos.below()).isEmpty()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Draws a gate kind by weight and opens it standing on the block at pos, then records that a natural gate has
     * spawned and tells the level's players where.
     */
    public static void spawnEligibleNaturalGate(ServerLevel level, Entity target, BlockPos pos, RandomSource random) {
        // One exit at the end, so code injected at the tail always runs.
        int[] weights = new int[CHOICES.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            weights[i] = Math.max(0, CHOICES.get(i).weight());
            total += weights[i];
        }
        NaturalGateChoice chosen = null;
        if (total > 0) {
            int roll = random.nextInt(total);
            for (int i = 0; i < weights.length && chosen == null; i++) {
                if (roll < weights[i]) chosen = CHOICES.get(i);
                roll -= weights[i];
            }
        }
        Entity gate = chosen == null ? null : chosen.type().get().create(level);
        if (gate != null) {
            gate.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            if (chosen.procedural()) gate.getPersistentData().putString("slr_procedural_rank", chosen.minimumRank().name());
            level.addFreshEntity(gate);
            SololevelingModVariables.MapVariables variables = SololevelingModVariables.MapVariables.get(level);
            variables.firstNaturalGateSpawned = true;
            variables.setDirty();
            Component message = Component.literal("A portal appeared at X: " + pos.getX() + " Y: " + pos.getY() + " Z: " + pos.getZ());
            for (ServerPlayer player : level.players()) player.sendSystemMessage(message);
        }
    }

    /** How often a procedural gate of this rank opens, relative to the others. */
    public static int openRankWeight(ProceduralDungeonRank rank) {
        return switch (rank) {
            case E -> 40;
            case D -> 25;
            case C -> 15;
            case B -> 10;
            case A -> 7;
            case S -> 3;
        };
    }

    /** One kind of natural gate: its rank, whether it is a procedural or datapack gate, and its entity type. */
    public record NaturalGateChoice(ProceduralDungeonRank minimumRank, boolean procedural, boolean datapack,
                                    Supplier<? extends EntityType<?>> type) {
        /** Procedural gates use the rank weight; each themed portal type has a fixed small weight. */
        public int weight() {
            return procedural ? openRankWeight(minimumRank) : 2;
        }
    }
}
