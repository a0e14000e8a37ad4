// Stand-in for the host mod's (SLR) client renderer registration: the hunter entity is drawn by HunterRenderer.
package net.solocraft.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.solocraft.client.renderer.HunterRenderer;
import net.solocraft.init.SololevelingModEntities;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class SololevelingModEntityRenderers {
    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SololevelingModEntities.HUNTER.get(), HunterRenderer::new);
    }
}
