/*
 * Moves items between three places: a guild's core storage list (guild.storageItems), physical
 * containers linked to the guild's headquarters, and player inventories. Linked containers are
 * looked up again on every call through resolveLinkedContainers. Inserts, withdrawals and sales
 * try those containers first, then the core list, while counts and snapshots add both together.
 * The lookup also removes invalid links and saves the headquarters, so any call that reaches
 * containers can change that saved data. Mana crystals are identified by a rank from 1 (E) to 6
 * (S). Callers of insert must mark GuildSavedData dirty themselves.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildHeadquarters;
import com.welrebex.huntersociety.data.GuildHeadquartersRoom;
import com.welrebex.huntersociety.data.HeadquartersRoomType;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.economy.EconomyBalance;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.hq.GuildStorageLinkManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.init.SololevelingModItems;

public final class GuildStorageManager {
    private GuildStorageManager() {
    }

    /**
     * Fills only the core list, never linked containers. It shrinks the passed stack by the amount
     * stored and returns that amount, so any remainder stays with the caller.
     */
    public static int insert(GuildData guild, ItemStack original) {
        return insertInternal(guild, original);
    }

    /**
     * Fills linked containers in resolution order, then the core list with whatever is left.
     * Example: 40 crystals, a linked chest with room for 25, and room in the core list: the chest
     * takes 25, the core list takes 15, the method returns 40, and original ends empty. A null
     * server skips containers and uses the core list only.
     */
    public static int insert(MinecraftServer server, GuildData guild, ItemStack original) {
        if (guild == null || original == null || original.isEmpty()) return 0;
        int original0 = original.getCount();
        if (server != null) {
            for (LinkedContainer linked : resolveLinkedContainers(server, guild)) {
                // Stop as soon as everything is placed, so later containers stay untouched.
                if (original.isEmpty()) break;
                insertIntoContainer(linked.container(), original);
            }
        }
        if (!original.isEmpty()) insertInternal(guild, original);
        return original0 - original.getCount();
    }

    /**
     * Scans every slot of the player inventory and deposits each crystal stack of any rank.
     * Non-crystal items are skipped.
     */
    public static String depositPlayerCrystals(ServerPlayer player, GuildData guild, GuildSavedData data) {
        if (!canOperate(player, guild)) return "Guild Master access required.";
        if (data == null) return "Guild storage unavailable.";
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack inventoryStack = player.getInventory().getItem(slot);
            if (inventoryStack.isEmpty() || crystalRank(inventoryStack) <= 0) continue;
            // insert shrinks its argument, so a copy is passed in and the real inventory stack is
            // shrunk only by the amount actually stored.
            ItemStack remainder = inventoryStack.copy();
            int inserted = insert(player.getServer(), guild, remainder);
            if (inserted > 0) {
                inventoryStack.shrink(inserted);
                total += inserted;
            }
        }
        // Only the guild data is marked here; insertIntoContainer already called setChanged on
        // each container it filled.
        if (total > 0) data.markDirty();
        return total > 0
                ? "Deposited " + total + " Mana Crystal" + (total == 1 ? "" : "s") + " into Guild Storage."
                : "No Mana Crystals were deposited. Your inventory may be empty or Guild Storage may be full.";
    }

    /**
     * The rank is clamped to 1–6 and the amount to 1–64, so an amount of 0 becomes 1 and 100
     * becomes 64. Linked containers are drained before the core list.
     */
    public static String withdrawCrystals(ServerPlayer player, GuildData guild, int rank, int amount, GuildSavedData data) {
        if (!canOperate(player, guild)) return "Guild Master access required.";
        if (data == null) return "Guild storage unavailable.";
        int wantedRank = Math.max(1, Math.min(6, rank));
        int requested = Math.max(1, Math.min(64, amount));
        int remaining = requested;
        int withdrawn = 0;

        if (player.getServer() != null) {
            for (LinkedContainer linked : resolveLinkedContainers(player.getServer(), guild)) {
                if (remaining <= 0) break;
                int movedFromLinked = withdrawFromContainer(player, linked.container(), wantedRank, remaining);
                remaining -= movedFromLinked;
                withdrawn += movedFromLinked;
            }
        }

        for (int slot = 0; slot < guild.storageItems.size() && remaining > 0; slot++) {
            ItemStack stored = guild.storageItems.get(slot);
            if (stored.isEmpty() || crystalRank(stored) != wantedRank) continue;
            int toMove = Math.min(remaining, stored.getCount());
            ItemStack out = stored.copy();
            out.setCount(toMove);
            int before = out.getCount();
            // Inventory.add shrinks out by what fits, so the difference from before is the number
            // actually moved.
            player.getInventory().add(out);
            int moved = before - out.getCount();
            // Nothing fit, so the inventory is full and later slots would fail the same way.
            if (moved <= 0) break;
            stored.shrink(moved);
            if (stored.isEmpty()) guild.storageItems.set(slot, ItemStack.EMPTY);
            remaining -= moved;
            withdrawn += moved;
            // A partial fit also means the inventory is now full, so the loop stops.
            if (moved < toMove) break;
        }

        if (withdrawn > 0) data.markDirty();
        return withdrawn > 0
                ? "Withdrew " + withdrawn + " " + rankLabel(wantedRank) + "-Rank Mana Crystal" + (withdrawn == 1 ? "" : "s") + "."
                : "No matching Mana Crystals could be withdrawn. Your inventory may be full.";
    }

    /**
     * The stored count is taken across containers and the core list. An amount of 0 or less sells
     * everything, and a larger amount is capped, so with 10 stored, 25 requested becomes 10.
     * Proceeds are based on sold, not requested, and are computed in long.
     */
    public static String sellCrystalsToTreasury(ServerPlayer player, GuildData guild, int rank, int amount, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (!canOperate(player, guild)) return "Guild management access required.";
        if (player == null || player.getServer() == null || guild == null || societyData == null) return "Guild storage unavailable.";

        int wantedRank = Math.max(1, Math.min(6, rank));
        int available = countCrystals(player.getServer(), guild, wantedRank);
        if (available <= 0) return "No matching Mana Crystals are stored.";

        int requested = amount <= 0 ? available : Math.min(available, amount);
        // Crystals are deleted outright, not given to anyone; the only payout is the treasury
        // record below.
        int sold = removeCrystals(player.getServer(), guild, wantedRank, requested);
        if (sold <= 0) return "No matching Mana Crystals could be sold.";

        long unitValue = EconomyBalance.crystalValue(wantedRank);
        long proceeds = unitValue * sold;
        GuildTreasuryManager.recordCrystalSale(guild, proceeds, societyData);
        // slrData covers the guild storage that shrank, and societyData covers the treasury
        // change.
        if (slrData != null) slrData.markDirty();
        societyData.setDirty();
        return "Sold " + sold + " " + rankLabel(wantedRank) + "-Rank Mana Crystal" + (sold == 1 ? "" : "s")
                + " for " + proceeds + " Gold. Funds were added to Guild Treasury.";
    }

    /**
     * Deletes up to requested crystals of the exact rank, from linked containers first and then
     * the core list, and returns how many were removed.
     */
    private static int removeCrystals(MinecraftServer server, GuildData guild, int rank, int requested) {
        if (server == null || guild == null || requested <= 0) return 0;
        int remaining = requested;
        int total = 0;
        for (LinkedContainer linked : resolveLinkedContainers(server, guild)) {
            if (remaining <= 0) break;
            Container container = linked.container();
            int containerTotal = 0;
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stored = container.getItem(slot);
                if (stored.isEmpty() || crystalRank(stored) != rank) continue;
                int toSell = Math.min(remaining, stored.getCount());
                stored.shrink(toSell);
                if (stored.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
                remaining -= toSell;
                total += toSell;
                containerTotal += toSell;
            }
            // setChanged is called only on containers that actually lost items.
            if (containerTotal > 0) container.setChanged();
        }
        for (int i = 0; i < guild.storageItems.size() && remaining > 0; i++) {
            ItemStack stored = guild.storageItems.get(i);
            if (stored.isEmpty() || crystalRank(stored) != rank) continue;
            int toSell = Math.min(remaining, stored.getCount());
            stored.shrink(toSell);
            if (stored.isEmpty()) guild.storageItems.set(i, ItemStack.EMPTY);
            remaining -= toSell;
            total += toSell;
        }
        return total;
    }

    /**
     * Adds the core count to the crystals in every resolved linked container. Resolving may prune
     * links as a side effect. A null server counts the core list only.
     */
    public static int countCrystals(MinecraftServer server, GuildData guild, int rank) {
        if (guild == null) return 0;
        int wantedRank = Math.max(1, Math.min(6, rank));
        int count = countCrystals(guild, wantedRank);
        if (server == null) return count;
        for (LinkedContainer linked : resolveLinkedContainers(server, guild)) {
            Container container = linked.container();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stored = container.getItem(slot);
                if (!stored.isEmpty() && crystalRank(stored) == wantedRank) count += stored.getCount();
            }
        }
        return count;
    }

    /**
     * Counts only the core list, with the same rank clamp.
     */
    public static int countCrystals(GuildData guild, int rank) {
        if (guild == null) return 0;
        int wanted = Math.max(1, Math.min(6, rank));
        int count = 0;
        for (ItemStack stored : guild.storageItems) {
            if (!stored.isEmpty() && crystalRank(stored) == wanted) count += stored.getCount();
        }
        return count;
    }

    /**
     * Counts crystals of one rank across every slot of the player inventory; 0 for a null player.
     */
    public static int countPlayerCrystals(ServerPlayer player, int rank) {
        if (player == null) return 0;
        int wanted = Math.max(1, Math.min(6, rank));
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stored = player.getInventory().getItem(slot);
            if (!stored.isEmpty() && crystalRank(stored) == wanted) count += stored.getCount();
        }
        return count;
    }

    /**
     * Collects copies of every non-empty stack, core list first, then each resolved container.
     * linkedCount is every link stored on the headquarters, including links in unloaded chunks.
     * onlineCount counts only the containers resolved right now.
     */
    public static NetworkSnapshot snapshot(MinecraftServer server, GuildData guild) {
        if (guild == null) return new NetworkSnapshot(List.of(), 0, 0, 0, 0, 0, 0);
        List<ItemStack> items = new ArrayList<>();
        int coreUsed = 0;
        for (ItemStack stack : guild.storageItems) {
            if (stack == null || stack.isEmpty()) continue;
            // Counts occupied slots, not items, so one stack of 64 adds 1.
            coreUsed++;
            items.add(stack.copy());
        }

        int linkedCount = 0;
        int onlineCount = 0;
        int physicalSlots = 0;
        int physicalUsed = 0;
        if (server != null) {
            HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
            GuildHeadquarters hq = data.getHeadquarters(guild.id);
            linkedCount = hq == null ? 0 : hq.linkedStorageContainerCount();
            List<LinkedContainer> linked = resolveLinkedContainers(server, guild);
            onlineCount = linked.size();
            for (LinkedContainer ref : linked) {
                Container container = ref.container();
                physicalSlots += container.getContainerSize();
                for (int i = 0; i < container.getContainerSize(); i++) {
                    ItemStack stack = container.getItem(i);
                    if (stack == null || stack.isEmpty()) continue;
                    physicalUsed++;
                    items.add(stack.copy());
                }
            }
        }
        // coreSlots is the full list size, empty slots included, and List.copyOf makes stacks
        // unmodifiable.
        return new NetworkSnapshot(List.copyOf(items), guild.storageItems.size(), coreUsed, linkedCount, onlineCount, physicalSlots, physicalUsed);
    }

    /**
     * First pass tops up matching stacks that are below max stack size; second pass puts copies
     * into empty slots. Example: 50 items, max stack 64, slot 0 holding 60: slot 0 gets 4, and the
     * remaining 46 go to the first empty slot. The list is never grown, so a full list leaves a
     * remainder in original.
     */
    private static int insertInternal(GuildData guild, ItemStack original) {
        if (guild == null || original == null || original.isEmpty()) return 0;
        int original0 = original.getCount();
        for (int slot = 0; slot < guild.storageItems.size() && !original.isEmpty(); slot++) {
            ItemStack stored = guild.storageItems.get(slot);
            // Stacks merge only when both the item and its components match.
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, original) || stored.getCount() >= stored.getMaxStackSize()) continue;
            int movable = Math.min(original.getCount(), stored.getMaxStackSize() - stored.getCount());
            stored.grow(movable);
            original.shrink(movable);
        }
        for (int slot = 0; slot < guild.storageItems.size() && !original.isEmpty(); slot++) {
            ItemStack stored = guild.storageItems.get(slot);
            if (!stored.isEmpty()) continue;
            int movable = Math.min(original.getCount(), original.getMaxStackSize());
            // A copy is stored so the core list never shares a stack object with the caller.
            ItemStack copy = original.copy();
            copy.setCount(movable);
            guild.storageItems.set(slot, copy);
            original.shrink(movable);
        }
        return original0 - original.getCount();
    }

    /**
     * Same two-pass merge as insertInternal, but on a container. setChanged is called only if the
     * count moved.
     */
    private static int insertIntoContainer(Container container, ItemStack original) {
        if (container == null || original == null || original.isEmpty()) return 0;
        int original0 = original.getCount();
        for (int slot = 0; slot < container.getContainerSize() && !original.isEmpty(); slot++) {
            ItemStack stored = container.getItem(slot);
            if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, original) || stored.getCount() >= stored.getMaxStackSize()) continue;
            int movable = Math.min(original.getCount(), stored.getMaxStackSize() - stored.getCount());
            stored.grow(movable);
            original.shrink(movable);
        }
        for (int slot = 0; slot < container.getContainerSize() && !original.isEmpty(); slot++) {
            ItemStack stored = container.getItem(slot);
            if (!stored.isEmpty()) continue;
            int movable = Math.min(original.getCount(), original.getMaxStackSize());
            ItemStack copy = original.copy();
            copy.setCount(movable);
            container.setItem(slot, copy);
            original.shrink(movable);
        }
        if (original.getCount() != original0) container.setChanged();
        return original0 - original.getCount();
    }

    /**
     * Moves crystals of one rank into the player inventory until requested is reached or the
     * inventory stops accepting. Emptied slots are reset to ItemStack.EMPTY.
     */
    private static int withdrawFromContainer(ServerPlayer player, Container container, int rank, int requested) {
        int remaining = requested;
        int total = 0;
        for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
            ItemStack stored = container.getItem(slot);
            if (stored.isEmpty() || crystalRank(stored) != rank) continue;
            int toMove = Math.min(remaining, stored.getCount());
            ItemStack out = stored.copy();
            out.setCount(toMove);
            int before = out.getCount();
            player.getInventory().add(out);
            int moved = before - out.getCount();
            if (moved <= 0) break;
            stored.shrink(moved);
            if (stored.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            remaining -= moved;
            total += moved;
            if (moved < toMove) break;
        }
        if (total > 0) container.setChanged();
        return total;
    }

    /**
     * Returns no containers unless the headquarters exists, is online, has territory and has at
     * least one link. It then finds the level named by the headquarters dimension and checks each
     * link. The headquarters is saved back only when a link was removed.
     */
    private static List<LinkedContainer> resolveLinkedContainers(MinecraftServer server, GuildData guild) {
        if (server == null || guild == null) return List.of();
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        GuildHeadquarters hq = data.getHeadquarters(guild.id);
        if (hq == null || !hq.online || !hq.hasTerritory() || hq.linkedStorageContainerCount() <= 0) return List.of();
        ServerLevel level = findLevel(server, hq.dimension);
        if (level == null) return List.of();
        List<LinkedContainer> containers = new ArrayList<>();
        boolean dirty = false;
        for (BlockPos pos : hq.linkedStorageContainers()) {
            GuildHeadquartersRoom room = hq.roomContaining(pos);
            // Links outside a storage room or the territory are dropped
            if (room == null || room.type != HeadquartersRoomType.STORAGE || !hq.containsTerritory(pos)) {
                hq.unlinkStorageContainer(pos);
                dirty = true;
                continue;
            }
            // Unloaded chunks are skipped but stay linked
            if (!level.hasChunkAt(pos)) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A position whose block entity is missing, unsupported or not a Container loses its
            // link.
            if (!GuildStorageLinkManager.isSupportedStorageContainer(blockEntity) || !(blockEntity instanceof Container container)) {
                hq.unlinkStorageContainer(pos);
                dirty = true;
                continue;
            }
            containers.add(new LinkedContainer(pos, container));
        }
        // putHeadquarters persists the unlinks made during this pass.
        if (dirty) data.putHeadquarters(hq);
        return containers;
    }

    /**
     * Compares the full dimension id string of each server level, and uses the overworld id when
     * dimension is null. Returns null when no level matches, which makes the caller report no
     * containers.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        if (server == null) return null;
        String wanted = dimension == null ? "minecraft:overworld" : dimension;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(wanted)) return level;
        }
        return null;
    }

    /**
     * False for a null player or guild; otherwise the guild's own canOperate decides by player
     * UUID.
     */
    private static boolean canOperate(ServerPlayer player, GuildData guild) {
        return player != null && guild != null && guild.canOperate(player.getUUID());
    }

    /**
     * Returns 1 for E through 6 for S, and 0 for null, empty or non-crystal stacks. This is how
     * every method here tells crystals apart from other items.
     */
    public static int crystalRank(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        Item item = stack.getItem();
        if (item == SololevelingModItems.MANA_CRYSTAL_E.get()) return 1;
        if (item == SololevelingModItems.MANA_CRYSTAL_D.get()) return 2;
        if (item == SololevelingModItems.MANA_CRYSTAL_C.get()) return 3;
        if (item == SololevelingModItems.MANA_CRYSTAL_B.get()) return 4;
        if (item == SololevelingModItems.MANA_CRYSTAL_A.get()) return 5;
        if (item == SololevelingModItems.MANA_CRYSTAL_S.get()) return 6;
        return 0;
    }

    /**
     * Out-of-range ranks are clamped first, so 0 gives the E crystal and 9 gives the S crystal.
     */
    public static Item crystalForRank(int rank) {
        return switch (Math.max(1, Math.min(6, rank))) {
            case 2 -> SololevelingModItems.MANA_CRYSTAL_D.get();
            case 3 -> SololevelingModItems.MANA_CRYSTAL_C.get();
            case 4 -> SololevelingModItems.MANA_CRYSTAL_B.get();
            case 5 -> SololevelingModItems.MANA_CRYSTAL_A.get();
            case 6 -> SololevelingModItems.MANA_CRYSTAL_S.get();
            default -> SololevelingModItems.MANA_CRYSTAL_E.get();
        };
    }

    /**
     * Uses the same clamp as crystalForRank, so labels and items always agree.
     */
    public static String rankLabel(int rank) {
        return switch (Math.max(1, Math.min(6, rank))) {
            case 2 -> "D";
            case 3 -> "C";
            case 4 -> "B";
            case 5 -> "A";
            case 6 -> "S";
            default -> "E";
        };
    }

    /**
     * Pairs a resolved container with its linked block position.
     */
    private record LinkedContainer(BlockPos pos, Container container) {
    }

    /**
     * Counts for core storage and linked containers, kept separate and added by the two methods
     * below.
     */
    public record NetworkSnapshot(List<ItemStack> stacks, int coreSlots, int coreUsedSlots,
                                  int linkedContainers, int onlineContainers,
                                  int physicalSlots, int physicalUsedSlots) {
        /**
         * Core list size plus the slots of every resolved container.
         */
        public int totalSlots() {
            return coreSlots + physicalSlots;
        }

        public int usedSlots() {
            return coreUsedSlots + physicalUsedSlots;
        }
    }
}
