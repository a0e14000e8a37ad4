/*
 * Runs gate upkeep from the server tick event on a fixed interval. Every 100th post-tick call, it
 * advances persistent mining through GateOperationsManager. It then looks for owned deployable
 * gates within 384 blocks of each online player and has GateOperationsManager maintain each one.
 * Gates far from every player are not maintained in that pass.
 */
package com.welrebex.huntersociety.gate;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.solocraft.guild.GuildGateHelper;

@EventBusSubscriber(modid = "hunter_society")
public final class GateOwnershipRuntime {
    /**
     * Counts post-ticks across calls, and is shared by all servers run in this class's lifetime.
     */
    private static int counter;

    private GateOwnershipRuntime() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The counter reaches 100 on every hundredth call, is reset, and the work runs on that
        // call.
        if (++counter < 100) {
            return;
        }
        counter = 0;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        GateOperationsManager.tickPersistentMining(server);

        // Several players can be near the same gate, so the gate UUIDs seen in this pass ensure
        // each gate is maintained only once.
        Set<UUID> visited = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            AABB area = player.getBoundingBox().inflate(384.0D);

            for (Entity gate : level.getEntitiesOfClass(Entity.class, area,
                entity -> GuildGateHelper.isDeployableGate(entity)
                    && GateOperationsManager.isOwnedGate(entity))) {

                if (visited.add(gate.getUUID())) {
                    // The time passed is that of the player's own level, the one the gate was
                    // found in.
                    GateOperationsManager.maintainOwnedGate(
                        gate,
                        level.getGameTime()
                    );
                }
            }
        }
    }
}
