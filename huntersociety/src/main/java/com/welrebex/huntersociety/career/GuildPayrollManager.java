/*
 * Pays one day of wages per player-owned guild. For each guild it gathers what is owed to living,
 * unretired NPC hunters and to non-owner player members, then debits the treasury once under the
 * account lock. The amount actually taken is then shared out in proportion to each due, first
 * across the NPCs and then across the players. Salary owed to a player who is offline, or whose
 * funds cannot be credited, is stored as pending salary; claimPendingSalary pays it later.
 */
package com.welrebex.huntersociety.career;

import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Daily payroll for player-owned guilds. The treasury pays NPC wages and player
 * career salaries proportionally; any shortfall is recorded as arrears. Salary
 * that cannot be delivered to a Ranker right away is held as pending salary
 * and claimed later.
 */
public final class GuildPayrollManager {
    private GuildPayrollManager() {
    }

    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData slr = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());

        for (GuildData g : slr.allGuilds()) {
            if (g == null || !GuildTreasuryManager.isPlayerOwned(g.id, data)) continue;
            GuildEconomyAccount account = data.getOrCreateGuildEconomyAccount(g.id);
            // lastPayrollCycle keeps a guild from being paid twice in the same cycle.
            if (account == null || account.lastPayrollCycle >= cycle) continue;

            List<NpcDue> npcDue = new ArrayList<>();
            long npcTotal = 0L;
            for (GuildHunter h : g.hunters) {
                SocietyHunterProfile hp = data.getHunterProfile(h.id);
                // Status is matched by enum name, so a DEAD or RETIRED hunter earns nothing.
                if (hp == null || hp.status == null || hp.status.name().equals("DEAD") || hp.status.name().equals("RETIRED")) continue;
                long due = Math.max(0L, hp.dailySalary);
                if (due <= 0L) continue;
                npcDue.add(new NpcDue(hp, due));
                npcTotal += due;
            }

            List<PlayerDue> playerDue = new ArrayList<>();
            long playerTotal = 0L;
            for (SocietyPlayerProfile p : data.allPlayerProfiles()) {
                if (p == null || p.guildId == null || !g.id.equals(p.guildId)) continue;
                if (p.role == PlayerGuildRole.UNAFFILIATED || p.role == PlayerGuildRole.OWNER) continue;
                // Each player's own salary cycle stops a second payment in the same cycle.
                if (p.lastGuildCareerSalaryCycle >= cycle) continue;
                long due = GuildEconomyRules.playerGuildSalary(g, p, data);
                if (due <= 0L) continue;
                playerDue.add(new PlayerDue(p, due));
                playerTotal += due;
            }

            long total = npcTotal + playerTotal;
            long paid;
            synchronized (account) {
                // Only what the treasury holds is taken. With 600 in treasury and 1000 owed, 600
                // is paid and 400 is added to arrears.
                paid = Math.min(Math.max(0L, account.treasury), total);
                account.treasury -= paid;
                account.totalPayrollPaid += paid;
                long arrear = Math.max(0L, total - paid);
                if (arrear > 0L) {
                    account.totalPayrollArrears += arrear;
                    account.unpaidPayrollDays++;
                } else {
                    // A fully paid day lowers the unpaid-day count by one, never below zero.
                    account.unpaidPayrollDays = Math.max(0, account.unpaidPayrollDays - 1);
                }
                account.lastPayrollCycle = cycle;
            }

            long available = paid;
            // A floor of 1 keeps the divisor positive when nothing is owed.
            long remaining = Math.max(1L, total);
            for (NpcDue nd : npcDue) {
                // available and remaining both shrink with each entry, so the last entry takes
                // whatever is left. From the 600 example: a 400 due gets 240, and the next 600 due
                // gets the remaining 360.
                long pay = proportional(nd.amount, available, remaining);
                available -= pay;
                remaining -= nd.amount;
                nd.profile.marketGold += pay;
                // Example: 240 paid on a 400 due is 60% cover. That is below 70, so salary
                // satisfaction drops by 8 and career satisfaction by 6.
                int cover = nd.amount <= 0 ? 100 : (int)Math.round(100.0D * pay / nd.amount);
                nd.profile.salarySatisfaction = clamp(nd.profile.salarySatisfaction + (cover >= 100 ? 2 : cover >= 70 ? -2 : -8), 0, 100);
                nd.profile.careerSatisfaction = clamp(nd.profile.careerSatisfaction + (cover >= 100 ? 1 : cover >= 70 ? -2 : -6), 0, 100);
                if (pay < nd.amount) nd.profile.lastOutcome = "salary_underpaid";
                data.putHunterProfile(nd.profile);
            }
            for (PlayerDue pd : playerDue) {
                long pay = proportional(pd.amount, available, remaining);
                available -= pay;
                remaining -= pd.amount;
                ServerPlayer sp = server.getPlayerList().getPlayer(pd.profile.playerId);
                // A zero share counts as paid. A positive share is delivered only if the player is
                // online and PlayerGuildFunds.add succeeds; otherwise it becomes pending salary.
                boolean paidNow = pay <= 0L || (sp != null && PlayerGuildFunds.add(sp, pay));
                if (pay > 0L && paidNow && sp != null) {
                    pd.profile.rankerCareerEarnings += pay;
                    sp.sendSystemMessage(Component.literal("[Hunter Society] Guild salary: " + pay + " Gold."));
                } else if (pay > 0L) {
                    pd.profile.pendingGuildSalary += pay;
                }
                // The salary cycle is stamped even when the pay is deferred or zero, so the player
                // is not charged to the treasury again in this cycle.
                pd.profile.lastGuildCareerSalaryCycle = cycle;
                data.putPlayerProfile(pd.profile);
            }
        }
        data.setDirty();
    }

    /**
     * Returns the amount delivered, or 0 if nothing is pending or the credit fails. In both zero
     * cases the pending balance stays as it was.
     */
    public static long claimPendingSalary(ServerPlayer player) {
        if (player == null || player.getServer() == null) return 0L;
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyPlayerProfile p = data.getOrCreatePlayerProfile(player.getUUID());
        long pending = Math.max(0L, p.pendingGuildSalary);
        if (pending <= 0L) return 0L;
        if (!PlayerGuildFunds.add(player, pending)) return 0L;
        p.pendingGuildSalary = 0L;
        p.rankerCareerEarnings += pending;
        data.putPlayerProfile(p);
        return pending;
    }

    /**
     * If enough is left to cover all remaining dues, the full due is paid. Otherwise the due gets
     * its share of what is available, rounded and never more than the due.
     */
    private static long proportional(long due, long available, long totalRemainingDue) {
        if (due <= 0L || available <= 0L || totalRemainingDue <= 0L) return 0L;
        if (available >= totalRemainingDue) return due;
        return Math.min(due, Math.max(0L, Math.round(available * ((double)due / (double)totalRemainingDue))));
    }

    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private record NpcDue(SocietyHunterProfile profile, long amount) {}
    private record PlayerDue(SocietyPlayerProfile profile, long amount) {}
}
