// Stand-in for the host mod's (SLR) main class: registers its entity types and items on the mod bus, runs work
// queued for later server ticks, ends due guild deployments every second and spawns a natural gate once a day.
package net.solocraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTickHandler;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.init.SololevelingModItems;
import net.solocraft.util.GateSpawnerUtil;

@Mod(SololevelingMod.MODID)
public class SololevelingMod {
    public static final String MODID = "sololeveling";

    private static final List<QueuedWork> WORK_QUEUE = new ArrayList<>();

    public SololevelingMod(IEventBus modBus) {
        SololevelingModEntities.REGISTRY.register(modBus);
        SololevelingModItems.REGISTRY.register(modBus);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, SololevelingMod::onServerTick);
    }

    /** Runs the action on the server thread after the given number of ticks (0 = the next tick); same-tick work runs in queue order. */
    public static void queueServerWork(MinecraftServer server, int ticks, Runnable action) {
        synchronized (WORK_QUEUE) {
            WORK_QUEUE.add(new QueuedWork(server, server.getTickCount() + Math.max(1, ticks), action));
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        List<QueuedWork> due = new ArrayList<>();
        synchronized (WORK_QUEUE) {
            // Work left by an earlier server (tests start several in one JVM) is dropped.
            WORK_QUEUE.removeIf(work -> work.server() != server);
            for (QueuedWork work : WORK_QUEUE) {
                if (work.server() == server && work.dueTick() <= server.getTickCount()) due.add(work);
            }
            WORK_QUEUE.removeAll(due);
        }
        for (QueuedWork work : due) work.action().run();
        if (server.getTickCount() % 20 == 0) {
            GuildTickHandler.resolveDueDeployments(server, server.overworld(), GuildSavedData.get(server.overworld()));
        }
        GateSpawnerUtil.tickNaturalSpawning(server.overworld());
    }

    private record QueuedWork(MinecraftServer server, int dueTick, Runnable action) {
    }
}
