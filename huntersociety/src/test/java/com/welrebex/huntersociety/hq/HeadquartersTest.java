/*
 * Drives the guild HQ blocks and items through simulated right clicks on the server game mode,
 * then checks chat text, screen snapshots and the saved GuildHeadquarters record. Each helper puts
 * a stack in the main hand, sets sneaking, calls useItemOn or useItem, and resets sneaking; place
 * and use build on click, and territory, cycleMode and plannerClick work with the planner held in
 * hand. The planner tests must run headquarters, then territory, then a mode cycle, then two
 * corner clicks per room, because rooms are checked against the territory. The same hq object is
 * read after each change, so its fields show what the managers wrote.
 */
package com.welrebex.huntersociety.hq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.guild.GuildStorageManager;
import com.welrebex.huntersociety.hunter.HunterProfileBootstrap;
import com.welrebex.huntersociety.presence.HunterPresenceManager;
import com.welrebex.huntersociety.registry.HunterSocietyItems;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.HunterEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Guild Computer, the HQ Planner and the Storage Linker, used with right clicks. */
class HeadquartersTest {
    @TempDir
    Path runDir;

    @Test
    void guildComputerIsPlacedUsedAndRemoved() {
        try (GameHarness game = GameHarness.start(runDir)) {
            game.client();

            // Without a guild the computer is a registration terminal.
            BlockPos terminal = place(game, HunterSocietyItems.GUILD_COMPUTER.get(), 2, 0);
            assertEquals("[Hunter Society] Guild Computer placed. Join or create a guild to link it as your Guild HQ.", game.chatText());
            // The player holds nothing and is not sneaking, so this is a plain use of the placed
            // computer.
            use(game, terminal, false);
            assertEquals("COMPUTER", game.screenSnapshot().getString("accessMode"));
            assertEquals("Guild registration terminal connected.", game.screenSnapshot().getString("feedback"));
            // The registration screen is closed so that the next snapshot comes from the HQ
            // computer's screen.
            game.client().setScreen(null);

            // The Guild Master's computer becomes the HQ; using it opens the hub in COMPUTER mode.
            game.foundGuild(game.player, "Iron Lions", 0);
            // The captured chat is reset, so chatText afterwards holds only the message from
            // placing the computer.
            game.chat();
            // place puts the computer two blocks south of the player, and the chat reports its
            // position as 0, 64, 2.
            BlockPos official = place(game, HunterSocietyItems.GUILD_COMPUTER.get(), 0, 2);
            assertEquals("[Hunter Society] Guild HQ established at 0, 64, 2. Use the HQ Planner to define its territory.", game.chatText());
            GuildHeadquarters hq = game.society().getHeadquarters(game.guilds().getGuildByOwner(game.player.getUUID()).id);
            assertEquals(official, hq.pos());
            use(game, official, false);
            assertEquals("[Hunter Society] HQ computer connected.", game.chatText());
            assertEquals("COMPUTER", game.screenSnapshot().getString("accessMode"));
            assertEquals("COMPUTER", HunterSocietyAccessManager.currentMode(game.player));

            // Breaking it takes the HQ offline; placing it back restores it.
            game.server.overworld().removeBlock(official, false);
            assertFalse(hq.online);
            place(game, HunterSocietyItems.GUILD_COMPUTER.get(), 0, 2);
            assertEquals("[Hunter Society] Guild HQ computer restored. Territory and room layout were kept.", game.chatText());
            assertTrue(hq.online);

            // A second computer is unofficial until the Guild Master sneak-uses it to move the HQ.
            BlockPos second = place(game, HunterSocietyItems.GUILD_COMPUTER.get(), -2, 0);
            assertEquals("[Hunter Society] Your official Guild HQ is in minecraft:overworld at 0, 64, 2. Sneak + use this computer to relocate the HQ here.", game.chatText());
            use(game, second, false);
            assertEquals("[Hunter Society] This is a secondary computer. Sneak + use it to relocate the official Guild HQ here.", game.chatText());
            // Sneak-use by the Guild Master moves the HQ here and resets its territory and rooms.
            use(game, second, true);
            assertEquals("[Hunter Society] Guild HQ relocated to -2, 64, 0. Territory and room layout were reset; redefine them with the HQ Planner.", game.chatText());
            assertEquals(second, hq.pos());
        }
    }

    @Test
    void plannerDefinesTerritoryAndRoomsThatHuntersStaff() {
        try (GameHarness game = GameHarness.start(runDir)) {
            GuildHeadquarters hq = headquarters(game);
            BlockPos computer = hq.pos();
            territory(game, computer);
            assertTrue(hq.hasTerritory());
            // The corners used by territory span 8 - (-8) + 1 = 17 blocks wide and deep and 6 -
            // (-1) + 1 = 8 blocks high, the size reported in chat.
            assertTrue(game.chatText().contains("HQ territory defined: 17 wide, 8 high, 17 deep."));

            // Sneak-use cycles to the Training Room; a room must lie inside the territory.
            cycleMode(game, 1);
            assertEquals(HeadquartersPlannerMode.TRAINING, HeadquartersPlannerManager.mode(game.player));
            // The corner at (12, 3, 12) lies beyond the territory's edge at +8, so this room is
            // refused.
            plannerClick(game, computer.offset(5, 0, 5));
            plannerClick(game, computer.offset(12, 3, 12));
            assertTrue(game.chatText().contains("The room must lie entirely inside the HQ territory."));
            // The corners from (2, 0, 2) to (7, 3, 7) give 7 - 2 + 1 = 6 wide, 4 high and 6 deep,
            // all inside the territory.
            plannerClick(game, computer.offset(2, 0, 2));
            plannerClick(game, computer.offset(7, 3, 7));
            assertTrue(game.chatText().contains("Training Room defined: 6 wide, 4 high, 6 deep."));
            GuildHeadquartersRoom room = hq.rooms().iterator().next();
            assertEquals(HeadquartersRoomType.TRAINING, room.type);

            // A guild Hunter assigned to the room trains there and stands in it.
            GuildData guild = game.guilds().getGuildByOwner(game.player.getUUID());
            GuildHunter hunter = new GuildHunter(UUID.randomUUID(), "Kim Min", "C", "Fighter");
            guild.hunters.add(hunter);
            HunterSocietySavedData society = game.society();
            // The new hunter needs a society profile before the planner can assign it or before it
            // can be found by profile id.
            HunterProfileBootstrap.ensureGuildProfiles(game.server.overworld(), guild, society);
            // The planner used on the guild's Hunter assigns it to the nearest room of its mode.
            game.player.gameMode.interactOn(game.materialize("Kim Min"), InteractionHand.MAIN_HAND);
            assertTrue(HeadquartersPlannerManager.hasTrainingAssignment(guild.id, hunter.id, society));
            List<HunterEntity> inRoom = hunters(game, room, hunter.id);
            assertEquals(1, inRoom.size());
            HeadquartersPlannerManager.unassignHunterFromComputer(game.player, hunter.id, society);
            // After unassigning, the entity standing in the room is removed rather than left
            // there.
            assertTrue(inRoom.get(0).isRemoved());
        }
    }

    @Test
    void storageLinkerLinksContainersInStorageRooms() {
        try (GameHarness game = GameHarness.start(runDir)) {
            GuildHeadquarters hq = headquarters(game);
            BlockPos computer = hq.pos();
            territory(game, computer);
            // Four sneak-uses from the first mode reach STORAGE.
            cycleMode(game, 4);
            assertEquals(HeadquartersPlannerMode.STORAGE, HeadquartersPlannerManager.mode(game.player));
            plannerClick(game, computer.offset(2, 0, 2));
            plannerClick(game, computer.offset(7, 3, 7));
            BlockPos inside = computer.offset(4, 0, 4);
            // The outside chest is still within the territory but outside the Storage Room, which
            // spans offsets 2 to 7.
            BlockPos outside = computer.offset(-4, 0, -4);
            game.server.overworld().setBlock(inside, Blocks.CHEST.defaultBlockState(), 3);
            game.server.overworld().setBlock(outside, Blocks.CHEST.defaultBlockState(), 3);
            game.chat();

            ItemStack linker = new ItemStack(HunterSocietyItems.GUILD_STORAGE_LINKER.get());
            game.player.setItemInHand(InteractionHand.MAIN_HAND, linker);
            // Using the linker in the air only prints its instructions and links nothing.
            game.player.gameMode.useItem(game.player, game.server.overworld(), linker, InteractionHand.MAIN_HAND);
            assertEquals("[Guild Storage] → Use on a chest, barrel or shulker box inside a Storage Room to link it to Guild Storage. Sneak + use to unlink it.", game.chatText());
            click(game, linker, outside, false);
            assertEquals("[Guild Storage] ! This container is not inside a Storage Room of your Headquarters.", game.chatText());
            click(game, linker, inside, false);
            assertEquals("[Guild Storage] ✓ Container linked to Guild Storage (1/1 in this room, 1 in total).", game.chatText());

            // Guild Storage now fills the linked chest first.
            GuildData guild = game.guilds().getGuildByOwner(game.player.getUUID());
            // With one chest linked, the five inserted crystals land in that chest's first slot.
            GuildStorageManager.insert(game.server, guild, new ItemStack(GuildStorageManager.crystalForRank(2), 5));
            assertEquals(5, ((Container) game.server.overworld().getBlockEntity(inside)).getItem(0).getCount());

            // A sneak click on a linked container unlinks it, and the count of linked containers
            // drops back to zero.
            click(game, linker, inside, true);
            assertEquals("[Guild Storage] ✓ Container unlinked. 0 container(s) still linked.", game.chatText());
            assertFalse(hq.isStorageContainerLinked(inside));
        }
    }

    /** A Guild Master with the HQ computer placed two blocks south. */
    private static GuildHeadquarters headquarters(GameHarness game) {
        game.foundGuild(game.player, "Iron Lions", 0);
        place(game, HunterSocietyItems.GUILD_COMPUTER.get(), 0, 2);
        return game.society().getHeadquarters(game.guilds().getGuildByOwner(game.player.getUUID()).id);
    }

    /** Selects a 17 x 8 x 17 territory around the computer with the planner in its first mode. */
    private static void territory(GameHarness game, BlockPos computer) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HunterSocietyItems.HQ_PLANNER.get()));
        plannerClick(game, computer.offset(-8, -1, -8));
        // The chat is reset between the two corners, so later chat checks see the second corner's
        // message.
        game.chat();
        plannerClick(game, computer.offset(8, 6, 8));
    }

    private static void cycleMode(GameHarness game, int times) {
        // Each sneak-use of the held planner in the air moves it to the next mode; sneaking is
        // turned off again afterwards so later clicks are plain uses.
        game.player.setShiftKeyDown(true);
        for (int i = 0; i < times; i++) {
            game.player.gameMode.useItem(game.player, game.server.overworld(), game.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        }
        game.player.setShiftKeyDown(false);
    }

    private static void plannerClick(GameHarness game, BlockPos pos) {
        click(game, game.player.getMainHandItem(), pos, false);
    }

    /** Places the block item on the ground dx, dz from the player; returns where the block stands. */
    private static BlockPos place(GameHarness game, net.minecraft.world.item.Item item, int dx, int dz) {
        // The click targets the ground block one below the player, offset dx and dz, and the
        // placed block stands one above it; for dx 0 and dz 2 that is the player's x, y and z + 2.
        BlockPos ground = game.player.blockPosition().offset(dx, -1, dz);
        ItemStack stack = new ItemStack(item);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        click(game, stack, ground, false);
        return ground.above();
    }

    private static void use(GameHarness game, BlockPos pos, boolean sneak) {
        // An empty hand makes the click use the block itself instead of placing or using an item.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        click(game, ItemStack.EMPTY, pos, sneak);
    }

    /** A right click on the top face of the block at pos. */
    private static void click(GameHarness game, ItemStack stack, BlockPos pos, boolean sneak) {
        // Sneaking is set only for this one click and cleared afterwards, so no later action
        // sneaks by accident.
        game.player.setShiftKeyDown(sneak);
        // The hit lands at the center of the block's top face with Direction.UP, as a right click
        // from above would.
        game.player.gameMode.useItemOn(game.player, game.server.overworld(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D), Direction.UP, pos));
        game.player.setShiftKeyDown(false);
    }

    private static List<HunterEntity> hunters(GameHarness game, GuildHeadquartersRoom room, UUID hunterId) {
        // Room corners are inclusive block positions, so 1 is added to each max to cover the far
        // blocks in full.
        AABB box = new AABB(room.min().getX(), room.min().getY(), room.min().getZ(),
                room.max().getX() + 1, room.max().getY() + 1, room.max().getZ() + 1);
        // Only hunter entities whose persistent profile-id tag equals the given hunter's id are
        // counted.
        return game.server.overworld().getEntitiesOfClass(HunterEntity.class, box,
                h -> hunterId.toString().equals(h.getPersistentData().getString(HunterPresenceManager.TAG_PROFILE_ID)));
    }
}
