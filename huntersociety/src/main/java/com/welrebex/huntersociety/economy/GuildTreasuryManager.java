/*
 * Routes guild money moves to one of two stores, picked by whether any player profile names the
 * guild with the OWNER role. Reads go through balance and canSpend. Automated flows use spend and
 * credit, which also bump per-kind counters. Members move gold between their personal SLR funds
 * and a player-owned treasury through deposit and withdraw, which report the outcome as a message
 * string. Every successful change calls setDirty on the saved data.
 */
package com.welrebex.huntersociety.economy;

import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;

/**
 * Guild treasury operations.
 *
 * Player-owned guilds use GuildEconomyAccount.treasury.
 * All other guilds use SocietyGuildProfile.treasury.
 */
public final class GuildTreasuryManager {
    private GuildTreasuryManager() {}

    public enum FlowKind { OPERATIONS, MARKET, OTHER }

    /**
     * Ownership is not stored but found by scanning every player profile on each call. A guild
     * stops counting as player-owned as soon as no profile holds OWNER for it.
     */
    public static boolean isPlayerOwned(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) return false;
        for (SocietyPlayerProfile p : data.allPlayerProfiles()) {
            if (guildId.equals(p.guildId) && p.role == PlayerGuildRole.OWNER) return true;
        }
        return false;
    }

    /**
     * On the player-owned path, even a read creates an empty account if none exists. The profile
     * path returns 0 for an unknown guild and clamps a negative treasury to 0.
     */
    public static long balance(GuildData guild, HunterSocietySavedData data) {
        if (guild == null || data == null) return 0L;
        if (isPlayerOwned(guild.id, data)) return data.getOrCreateGuildEconomyAccount(guild.id).treasury;
        SocietyGuildProfile profile = data.getProfile(guild.id);
        return profile == null ? 0L : Math.max(0L, profile.treasury);
    }

    public static boolean canSpend(GuildData guild, long amount, HunterSocietySavedData data) {
        // Negative amounts are checked as zero.
        return balance(guild, data) >= Math.max(0L, amount);
    }

    public static boolean spend(GuildData guild, long amount, HunterSocietySavedData data, FlowKind kind) {
        if (guild == null || data == null) return false;
        long safe = Math.max(0L, amount);
        // Zero or negative amounts succeed at once, without touching any store or counter, even
        // for a guild with no profile.
        if (safe == 0L) return true;
        if (isPlayerOwned(guild.id, data)) {
            GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(guild.id);
            // The balance check and the debit happen under one lock on the account. Two concurrent
            // spends that lock the same object cannot both pass the check.
            synchronized (acct) {
                if (acct.treasury < safe) return false;
                acct.treasury -= safe;
                // OTHER updates no counter here, only the treasury.
                if (kind == FlowKind.OPERATIONS) acct.totalOperationSpent += safe;
                else if (kind == FlowKind.MARKET) acct.totalMarketSpent += safe;
                data.setDirty();
                return true;
            }
        }
        SocietyGuildProfile p = data.getProfile(guild.id);
        if (p == null) return false;
        synchronized (p) {
            if (p.treasury < safe) return false;
            p.treasury -= safe;
            // Unlike the account path, every kind counts toward the overall and daily expense
            // totals. Only MARKET and OPERATIONS also feed their own totals.
            p.totalExpenses += safe;
            p.lastDailyExpenses += safe;
            if (kind == FlowKind.MARKET) p.totalTransferSpent += safe;
            else if (kind == FlowKind.OPERATIONS) p.totalOperatingExpenses += safe;
            data.setDirty();
            return true;
        }
    }

    public static boolean credit(GuildData guild, long amount, HunterSocietySavedData data, FlowKind kind) {
        if (guild == null || data == null) return false;
        long safe = Math.max(0L, amount);
        // There is no zero shortcut here: an amount of 0 or less still marks the data dirty and
        // returns true.
        if (isPlayerOwned(guild.id, data)) {
            GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(guild.id);
            synchronized (acct) {
                acct.treasury += safe;
                if (kind == FlowKind.MARKET) acct.totalMarketIncome += safe;
                data.setDirty();
            }
            return true;
        }
        SocietyGuildProfile p = data.getProfile(guild.id);
        if (p == null) return false;
        p.treasury += safe;
        p.totalIncome += safe;
        p.lastDailyIncome += safe;
        if (kind == FlowKind.MARKET) p.totalTransferIncome += safe;
        data.setDirty();
        return true;
    }

    public static String deposit(ServerPlayer player, GuildData guild, long amount, HunterSocietySavedData data) {
        if (player == null || guild == null || data == null || !isPlayerOwned(guild.id, data)) return "Player guild treasury unavailable.";
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        if (profile.guildId == null || !guild.id.equals(profile.guildId)) return "Guild membership required.";
        // Amounts below 1 are raised to 1, so a request for -5 deposits 1 gold.
        long safe = Math.max(1L, amount);
        if (PlayerGuildFunds.balance(player) < safe) return "Not enough personal SLR Gold.";
        // Personal funds are debited before the treasury is credited. A failed debit leaves the
        // treasury unchanged.
        if (!PlayerGuildFunds.spend(player, safe)) return "Could not debit your SLR Gold balance.";
        GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(guild.id);
        synchronized (acct) {
            acct.treasury += safe;
            acct.totalDeposits += safe;
            data.setDirty();
        }
        return "Deposited " + safe + " Gold into Guild Treasury.";
    }

    public static String withdraw(ServerPlayer player, GuildData guild, long amount, HunterSocietySavedData data) {
        if (player == null || guild == null || data == null || !isPlayerOwned(guild.id, data)) return "Player guild treasury unavailable.";
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        // Whether the player may withdraw is decided by GuildPermissionManager, not by the role
        // check in isPlayerOwned.
        if (!GuildPermissionManager.can(player, guild, profile, GuildPermission.WITHDRAW_TREASURY)) {
            return "Only the Guild Master can withdraw Guild Treasury funds.";
        }
        GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(guild.id);
        long safe = Math.max(1L, amount);
        synchronized (acct) {
            if (acct.treasury < safe) return "Guild Treasury does not have enough Gold.";
            // The player is credited first, inside the lock. If that fails, the treasury is left
            // as it was.
            if (!PlayerGuildFunds.add(player, safe)) return "Could not credit your SLR Gold balance.";
            acct.treasury -= safe;
            acct.totalWithdrawals += safe;
            data.setDirty();
        }
        return "Withdrew " + safe + " Gold from Guild Treasury.";
    }

    /**
     * Non-positive sales are ignored. A player-owned account is updated directly, without its
     * lock, and the sale is counted as both crystal sales and market income. Other guilds go
     * through credit as a MARKET inflow.
     */
    public static void recordCrystalSale(GuildData guild, long amount, HunterSocietySavedData data) {
        if (guild == null || data == null || amount <= 0L) return;
        if (isPlayerOwned(guild.id, data)) {
            GuildEconomyAccount acct = data.getOrCreateGuildEconomyAccount(guild.id);
            acct.treasury += amount;
            acct.totalCrystalSales += amount;
            acct.totalMarketIncome += amount;
            data.setDirty();
        } else {
            credit(guild, amount, data, FlowKind.MARKET);
        }
    }
}
