package com.welrebex.huntersociety.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.solocraft.entity.PortalEntity;
import net.solocraft.init.SololevelingModEntities;
import net.solocraft.init.SololevelingModItems;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCreatedGateProtectionTest {
    /** A gate sigil of the host mod; only its id matters. */
    static final Item SIGIL = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("sololeveling", "gate_sigil"), new Item(new Item.Properties()));

    @TempDir
    Path runDir;

    @Test
    void aSigilUseThenAGateNearThePlayerReservesTheGateForTenMinutes() {
        try (GameHarness game = GameHarness.start(runDir)) {
            use(game.player, new ItemStack(SIGIL));
            // 6 blocks is inside the 32-block radius around the player.
            PortalEntity gate = gateAt(game, 6.0D);
            long created = game.server.overworld().getGameTime();

            assertTrue(game.chatText().contains("[SLHS] Your created Gate is reserved for you for 10 minutes."));
            assertTrue(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gate));
            // 12,000 ticks is 10 minutes at 20 ticks per second.
            assertEquals(created + 12_000L, gate.getPersistentData().getLong("hs_player_created_gate_protected_until"));
            // Dev is the name of the harness player who used the sigil.
            assertEquals("Dev", PlayerCreatedGateProtection.creatorName(gate));
            assertTrue(PlayerCreatedGateProtection.playerMayUse(game.player, gate));
            // While protected, any other player is refused.
            assertFalse(PlayerCreatedGateProtection.playerMayUse(GameHarness.join(game.server, "Other"), gate));
        }
    }

    @Test
    void onlyTheFirstNearGateWithinTheWindowAfterASigilIsProtected() {
        try (GameHarness game = GameHarness.start(runDir)) {
            // Another item, then a gate, once the world has ticked.
            game.tick(1);
            use(game.player, new ItemStack(SololevelingModItems.MAGIC_READER.get()));
            // An item other than the sigil opens no window.
            assertFalse(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gateAt(game, 6.0D)));

            // A gate farther than 32 blocks leaves the sigil window open; the first near one uses it up.
            use(game.player, new ItemStack(SIGIL));
            // 40 blocks is beyond the 32-block radius, so the window stays open.
            assertFalse(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gateAt(game, 40.0D)));
            assertTrue(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gateAt(game, 6.0D)));
            // The 6-block Gate used the window up, so this near one is not protected.
            assertFalse(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gateAt(game, 8.0D)));

            // A gate more than 120 ticks after the use.
            use(game.player, new ItemStack(SIGIL));
            // 121 ticks is past the 120-tick window.
            game.tick(121);
            assertFalse(PlayerCreatedGateProtection.isProtectedFromNpcRaid(gateAt(game, 6.0D)));
        }
    }

    /** Uses the stack in the main hand in the air, as the engine does on a right click. */
    static void use(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND);
    }

    /** A gate appears the given distance east of the player. */
    private static PortalEntity gateAt(GameHarness game, double distance) {
        PortalEntity gate = SololevelingModEntities.PORTAL.get().create(game.server.overworld());
        // The position is set before the entity is added, so the Gate is first seen at its final
        // distance.
        gate.moveTo(game.player.getX() + distance, game.player.getY(), game.player.getZ(), 0.0F, 0.0F);
        game.server.overworld().addFreshEntity(gate);
        return gate;
    }
}
