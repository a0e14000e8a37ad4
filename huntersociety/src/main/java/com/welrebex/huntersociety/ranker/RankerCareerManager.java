/*
 * Runs the Ranker career for players on the Ranker path. runDaily is the daily pass over online
 * players. It pays contract salaries from the employer's treasury, expires stale offers, and, for
 * members of guilds with no player owner, keeps team assignment, the duty quota window and the
 * single active duty up to date. Guildless players instead get a chance at a new recruitment
 * offer. The player actions (accepting or rejecting offers, training, recording gate clears, solo
 * raid contracts) change the same saved profiles, and duties are closed through completeDuty.
 * Per-player contract cycles for solo contracts live only in two static maps, not in saved data.
 */
package com.welrebex.huntersociety.ranker;

import com.welrebex.huntersociety.compat.DungeonExpansionCompatibility;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerCareerPath;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.RankerAssignment;
import com.welrebex.huntersociety.data.RankerGuildOffer;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.guild.GuildMultiplayerManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class RankerCareerManager {
    /**
     * Cycles a guildless Ranker must wait after receiving an offer; an offer at cycle 10 blocks
     * rolls on cycles 11 to 13, and the next roll can happen on 14.
     */
    private static final int OFFER_COOLDOWN_DAYS = 4;
    /**
     * An offer made at cycle 10 gets expiresCycle 16 and is marked EXPIRED by the first daily pass
     * with a cycle of 17 or more.
     */
    private static final int OFFER_LIFETIME_DAYS = 6;
    /**
     * Length in cycles of a duty quota window before updateDutyWindow settles it and opens a new
     * one.
     */
    private static final int DUTY_WINDOW_DAYS = 10;
    /**
     * Keyed by player UUID. These static maps are held in memory only, so they empty when the
     * server process restarts.
     */
    private static final Map<UUID, Long> LAST_CONTRACT_CYCLE = new HashMap<>();
    private static final Map<UUID, Long> LAST_EMERGENCY_CYCLE = new HashMap<>();

    private RankerCareerManager() {
    }

    /**
     * Marks the saved data dirty at most once, at the end, after all online players are handled.
     * Players who are not online during the pass are skipped for that cycle.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        boolean dirty = false;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, societyData);
            if (profile.careerPath != PlayerCareerPath.RANKER) continue;
            GuildData currentGuild = PlayerGuildMembership.currentGuild(player, slrData);

            // The contract belongs to one guild; if the player is no longer in that guild, the
            // contract, duty window and open duties are cleared.
            if (profile.rankerContractGuildId != null) {
                if (currentGuild == null || !profile.rankerContractGuildId.equals(currentGuild.id)) {
                    clearEmployment(profile);
                    dirty = true;
                } else if (profile.rankerDailySalary > 0L && profile.lastRankerSalaryCycle < cycle) {
                    SocietyGuildProfile employer = societyData.getProfile(currentGuild.id);
                    long due = profile.rankerDailySalary;
                    // Pay is capped by the treasury, which is read as zero when negative. For
                    // example, a treasury of 200 and a salary of 500 pay 200 and add 300 to
                    // totalUnpaidObligations.
                    long paid = employer == null ? 0L : Math.min(Math.max(0L, employer.treasury), due);
                    // The employer's books are changed only when the funds were actually added to
                    // the player.
                    if (paid > 0L && PlayerGuildFunds.add(player, paid)) {
                        employer.treasury -= paid;
                        employer.totalExpenses += paid;
                        employer.lastDailyExpenses += paid;
                        employer.totalPayrollPaid += paid;
                        profile.rankerCareerEarnings += paid;
                    }
                    if (employer != null && paid < due) employer.totalUnpaidObligations += due - paid;
                    // The cycle is marked as paid even when nothing was paid, so a shortfall is
                    // recorded as owed rather than retried on later cycles.
                    profile.lastRankerSalaryCycle = cycle;
                    dirty = true;
                }
            }

            for (RankerGuildOffer offer : profile.rankerOffers()) {
                if ("OPEN".equals(offer.status) && cycle > offer.expiresCycle) {
                    offer.status = "EXPIRED";
                    dirty = true;
                }
            }

            // Employees of guilds with no player owner get duties instead of offers. expireDuty
            // runs before ensureDuty so that a failed duty frees the slot and sets the next duty
            // cycle before ensureDuty checks it.
            if (currentGuild != null && !isPlayerOwned(currentGuild.id, societyData)) {
                GuildMultiplayerManager.ensureGuildTeamCapacity(server, currentGuild);
                ensureAssignedTeam(profile, currentGuild, societyData);
                updateDutyWindow(player, profile, currentGuild, societyData, cycle);
                expireDuty(player, profile, cycle);
                ensureDuty(player, profile, currentGuild, societyData, cycle);
                dirty = true;
                continue;
            }
            // Members of player-owned guilds get neither duties nor recruitment offers here.
            if (currentGuild != null) continue;
            // Long.MIN_VALUE means no offer was ever made. It is tested first because subtracting
            // it from a cycle would overflow.
            if (profile.lastRankerOfferCycle != Long.MIN_VALUE
                    && cycle - profile.lastRankerOfferCycle < OFFER_COOLDOWN_DAYS) {
                continue;
            }

            // Seeded from the player UUID and the cycle, so the same player on the same cycle
            // always gets the same rolls.
            Random random = new Random(player.getUUID().getMostSignificantBits()
                    ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 11)
                    ^ cycle * 0x9E3779B97F4A7C15L);
            int level = Math.max(1, HunterProgress.level(player));
            int rank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
            int reputation = profile.publicReputation;
            int fame = profile.rankerFame;
            // Example: rank 3, fame 80, reputation 20 gives 0.07 + 0.075 + 0.10 + 0.02 = 0.265.
            // The fame term stops growing at fame 144, and the reputation term bottoms out at
            // reputation -50.
            double offerChance = 0.07D + rank * 0.025D + Math.min(0.18D, fame / 800.0D)
                    + Math.max(-0.05D, reputation / 1000.0D);
            // A failed roll does not start the cooldown, so the player rolls again on the next
            // cycle.
            if (random.nextDouble() > offerChance) continue;

            // Null when no guild passes the filters; the cooldown is then not started either.
            GuildData guild = chooseInterestedGuild(slrData, societyData, rank, level, reputation, random);
            if (guild == null) continue;
            SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);

            RankerGuildOffer offer = new RankerGuildOffer();
            offer.guildId = guild.id;
            offer.guildName = guild.name == null ? "Guild" : guild.name;
            offer.createdCycle = cycle;
            offer.expiresCycle = cycle + OFFER_LIFETIME_DAYS;
            // Rank is already limited to 1 to 6, so the default branch covers rank 6.
            long base = switch (rank) {
                case 1 -> 150L;
                case 2 -> 300L;
                case 3 -> 700L;
                case 4 -> 1500L;
                case 5 -> 3000L;
                default -> 6000L;
            };
            // Adds 25 per level above 1, up to 1500 (reached at level 61). Example: rank 3 at
            // level 21 gives 700 + 500 = 1200, and the 0.9 to 1.15 multiplier then gives roughly
            // 1080 to 1380, with a floor of 100.
            base += Math.min(1500L, Math.max(0, level - 1) * 25L);
            offer.dailySalary = Math.max(100L, Math.round(base * (0.9D + random.nextDouble() * 0.25D)));
            // The signing bonus is three to five days of salary, but never below 500.
            offer.signingBonus = Math.max(500L, offer.dailySalary * (3L + random.nextInt(3)));
            int guildRep = guildProfile == null ? 50 : guildProfile.reputation;
            // Example: rank 3, level 20, reputation 20 and guild reputation 50 give 42 + 21 + 5 +
            // 4 + 5 = 77. The random term spreads this over 69 to 85, and the result is held
            // within 5 to 99. Integer division truncates toward zero, so negative reputation
            // lowers the score.
            offer.interest = clamp(42 + rank * 7 + level / 4 + reputation / 5 + guildRep / 10
                    + random.nextInt(17) - 8, 5, 99);
            profile.addRankerOffer(offer);
            profile.lastRankerOfferCycle = cycle;
            dirty = true;
        }

        if (dirty) societyData.setDirty();
    }

    /**
     * Resets the Long.MIN_VALUE sentinels that updateDutyWindow and ensureDuty read as "not
     * started", so a later contract starts fresh. Open duties become CANCELLED, not FAILED, so
     * leaving carries none of the penalties of expireDuty. Offers and guildTeamId are left as they
     * are.
     */
    private static void clearEmployment(SocietyPlayerProfile profile) {
        profile.rankerContractGuildId = null;
        profile.rankerDailySalary = 0L;
        profile.lastRankerSalaryCycle = Long.MIN_VALUE;
        profile.rankerAssignedTeamId = null;
        profile.rankerAssignedTeamName = "Unassigned";
        profile.rankerNextDutyCycle = Long.MIN_VALUE;
        profile.rankerDutyWindowStartCycle = Long.MIN_VALUE;
        profile.rankerDutyQuotaRequired = 0;
        profile.rankerDutyQuotaCompleted = 0;
        for (RankerAssignment duty : profile.rankerAssignments()) {
            if (duty != null && "OPEN".equals(duty.status)) duty.status = "CANCELLED";
        }
    }

    /**
     * Keeps guildTeamId and rankerAssignedTeamId pointing at the same team. An existing
     * guildTeamId that still resolves wins first, then an existing ranker team. Only when neither
     * resolves is a new team picked among teams whose roster is under five. For a given list of
     * available teams, the pick depends only on the player id. Both pairs are cleared when the
     * guild has no teams or every team is full.
     */
    private static void ensureAssignedTeam(SocietyPlayerProfile profile,
                                           GuildData guild,
                                           HunterSocietySavedData societyData) {
        if (guild == null || guild.teams.isEmpty()) {
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
            profile.guildTeamId = null;
            profile.guildTeamName = "Unassigned";
            return;
        }
        if (profile.guildTeamId != null) {
            GuildTeam team = guild.getTeam(profile.guildTeamId);
            if (team != null) {
                String name = team.name == null ? "Team" : team.name;
                profile.guildTeamName = name;
                profile.rankerAssignedTeamId = team.id;
                profile.rankerAssignedTeamName = name;
                return;
            }
            // The stored team no longer exists in this guild, so the ID is dropped and the next
            // choice is tried.
            profile.guildTeamId = null;
            profile.guildTeamName = "Unassigned";
        }
        if (profile.rankerAssignedTeamId != null) {
            GuildTeam team = guild.getTeam(profile.rankerAssignedTeamId);
            if (team != null) {
                String name = team.name == null ? "Team" : team.name;
                profile.rankerAssignedTeamName = name;
                profile.guildTeamId = team.id;
                profile.guildTeamName = name;
                return;
            }
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
        }
        List<GuildTeam> teams = new ArrayList<>(guild.teams);
        // List.sort is stable, so teams with equal roster sizes keep the guild's order and the
        // hash-based pick stays repeatable.
        teams.sort(Comparator.comparingInt(t ->
                GuildMultiplayerManager.teamRosterSize(societyData, guild, t)));
        List<GuildTeam> available = new ArrayList<>();
        for (GuildTeam team : teams) {
            if (GuildMultiplayerManager.teamRosterSize(societyData, guild, team)
                    < 5) available.add(team);
        }
        if (available.isEmpty()) {
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
            profile.guildTeamId = null;
            profile.guildTeamName = "Unassigned";
            return;
        }
        // floorMod keeps the index non-negative for negative hash codes. For example, a hash of -7
        // over 3 available teams gives index 2.
        GuildTeam chosen = available.get(Math.floorMod(profile.playerId.hashCode(), available.size()));
        String name = chosen.name == null ? "Team" : chosen.name;
        profile.rankerAssignedTeamId = chosen.id;
        profile.rankerAssignedTeamName = name;
        profile.guildTeamId = chosen.id;
        profile.guildTeamName = name;
    }

    /**
     * The first call only opens a window with the guild's quota. Once ten cycles have passed, the
     * window is settled: each missed duty costs 3 guild reputation, and two or more misses also
     * add one warning. For example, a quota of 2 with 0 done costs 6 reputation and one warning.
     * Completions above the quota do not carry over. The new window starts at the current cycle,
     * so a long gap between passes settles only one window.
     */
    private static void updateDutyWindow(ServerPlayer player,
                                         SocietyPlayerProfile profile,
                                         GuildData guild,
                                         HunterSocietySavedData data,
                                         long cycle) {
        if (profile.rankerDutyWindowStartCycle == Long.MIN_VALUE) {
            profile.rankerDutyWindowStartCycle = cycle;
            profile.rankerDutyQuotaRequired = quotaForGuild(guild);
            profile.rankerDutyQuotaCompleted = 0;
            return;
        }
        if (cycle - profile.rankerDutyWindowStartCycle < DUTY_WINDOW_DAYS) return;
        int missed = Math.max(0, profile.rankerDutyQuotaRequired - profile.rankerDutyQuotaCompleted);
        if (missed > 0) {
            profile.guildReputation = clamp(profile.guildReputation - missed * 3, 0, 100);
            profile.rankerWarnings += missed >= 2 ? 1 : 0;
            player.sendSystemMessage(Component.translatable(
                    "message.hunter_society.ranker.quota_missed", missed));
        }
        profile.rankerDutyWindowStartCycle = cycle;
        profile.rankerDutyQuotaRequired = quotaForGuild(guild);
        profile.rankerDutyQuotaCompleted = 0;
        data.setDirty();
    }

    /**
     * Guild level 9 or more needs three duties per window, levels 5 to 8 need two, and lower
     * levels or a missing guild need one.
     */
    private static int quotaForGuild(GuildData guild) {
        if (guild == null) return 1;
        if (guild.level >= 9) return 3;
        if (guild.level >= 5) return 2;
        return 1;
    }

    /**
     * A duty fails on the first pass after its due cycle; a duty due at 15 fails on cycle 16. Each
     * failure costs 5 guild reputation and 1 fame and delays the next duty by two cycles. Every
     * third consecutive miss adds a warning and cuts salary by ten percent with a floor of 1, for
     * example from 1000 to 900.
     */
    private static void expireDuty(ServerPlayer player, SocietyPlayerProfile profile, long cycle) {
        for (RankerAssignment duty : profile.rankerAssignments()) {
            if (duty == null || !"OPEN".equals(duty.status) || cycle <= duty.dueCycle) continue;
            duty.status = "FAILED";
            duty.completedCycle = cycle;
            profile.rankerDutiesMissed++;
            profile.rankerConsecutiveMisses++;
            profile.guildReputation = clamp(profile.guildReputation - 5, 0, 100);
            profile.rankerFame = Math.max(0, profile.rankerFame - 1);
            profile.rankerNextDutyCycle = cycle + 2L;
            if (profile.rankerConsecutiveMisses > 0
                    && profile.rankerConsecutiveMisses % 3 == 0) {
                profile.rankerWarnings++;
                if (profile.rankerDailySalary > 0L) {
                    profile.rankerDailySalary = Math.max(1L, Math.round(
                            profile.rankerDailySalary * 0.90D));
                }
            }
            player.sendSystemMessage(Component.translatable(
                    "message.hunter_society.ranker.duty_failed", duty.title));
        }
    }

    /**
     * A new duty is created only when no duty is active and the scheduled cycle has come. The
     * first call after the sentinel just schedules a duty for the next cycle.
     */
    private static void ensureDuty(ServerPlayer player,
                                   SocietyPlayerProfile profile,
                                   GuildData guild,
                                   HunterSocietySavedData data,
                                   long cycle) {
        if (profile.activeRankerAssignment(cycle) != null) return;
        if (profile.rankerNextDutyCycle == Long.MIN_VALUE) {
            profile.rankerNextDutyCycle = cycle + 1L;
            return;
        }
        if (cycle < profile.rankerNextDutyCycle) return;

        // The seed includes the guild id as well as the player and cycle, so the same player gets
        // different rolls in a different guild.
        Random random = new Random(profile.playerId.getMostSignificantBits()
                ^ Long.rotateLeft(profile.playerId.getLeastSignificantBits(), 17)
                ^ guild.id.getLeastSignificantBits()
                ^ cycle * -3335678366873096957L);
        int playerRank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
        int roll = random.nextInt(100);
        // A roll of 0 to 57 gives RAID (58 percent), 58 to 79 gives TRAINING (22 percent) and 80
        // to 99 gives SUPPORT (20 percent).
        String type = roll < 58 ? "RAID" : roll < 80 ? "TRAINING" : "SUPPORT";
        RankerAssignment duty = new RankerAssignment();
        duty.guildId = guild.id;
        duty.guildName = guild.name == null ? "Guild" : guild.name;
        duty.type = type;
        duty.assignedCycle = cycle;
        duty.dueCycle = cycle + (type.equals("TRAINING") ? 4L : 5L);
        // One roll in five raises the target one rank above the player, capped at 6.
        duty.targetGateRank = clamp(playerRank + (random.nextInt(5) == 0 ? 1 : 0), 1, 6);
        long baseReward = dutyReward(duty.targetGateRank);
        // Example at target rank 3, with a base of 2500: TRAINING pays 1250, SUPPORT pays 3125 and
        // RAID pays 2500. At rank 1, TRAINING pays the 750 floor instead of 250.
        duty.rewardGold = type.equals("TRAINING")
                ? Math.max(750L, baseReward / 2L)
                : type.equals("SUPPORT") ? Math.round(baseReward * 1.25D) : baseReward;
        duty.rewardReputation = type.equals("SUPPORT") ? 6 : 4;
        // TRAINING gives 1 fame; other duties give the target rank, but at least 2.
        duty.rewardFame = type.equals("TRAINING") ? 1 : Math.max(2, duty.targetGateRank);
        String rankLabel = DungeonExpansionCompatibility.rankLabel(duty.targetGateRank);
        if (type.equals("RAID")) {
            duty.title = rankLabel + "-Rank Guild Raid";
            duty.detail = "Clear a " + rankLabel + "-Rank or higher Gate while representing "
                    + duty.guildName + ".";
        } else if (type.equals("TRAINING")) {
            duty.title = "Mandatory Team Training";
            duty.detail = "Complete a guild training session before the deadline.";
        } else {
            duty.title = "Raid Support Assignment";
            duty.detail = "Assist another active raid or guild operation before the deadline.";
        }

        profile.addRankerAssignment(duty);
        profile.lastRankerDutyCycle = cycle;
        player.sendSystemMessage(Component.translatable(
                "message.hunter_society.ranker.duty_assigned", duty.title, duty.dueCycle));
        data.setDirty();
    }

    /**
     * The clamp maps any rank below 1 to the rank-1 reward and any above 6 to the rank-6 reward.
     */
    private static long dutyReward(int rank) {
        return switch (clamp(rank, 1, 6)) {
            case 1 -> 500L;
            case 2 -> 1000L;
            case 3 -> 2500L;
            case 4 -> 5000L;
            case 5 -> 10000L;
            default -> 20000L;
        };
    }

    /**
     * Candidates must have a society profile, no player owner, an owner UUID and fewer than 80
     * hunters. Players with reputation below -35 are kept out of official guilds and guilds above
     * 65 reputation. Candidates are ranked by fit, and one of the best eight is picked at random.
     */
    private static GuildData chooseInterestedGuild(GuildSavedData slrData,
                                                   HunterSocietySavedData societyData,
                                                   int playerRank,
                                                   int level,
                                                   int reputation,
                                                   Random random) {
        List<GuildData> candidates = new ArrayList<>();
        for (GuildData guild : slrData.allGuilds()) {
            SocietyGuildProfile gp = societyData.getProfile(guild.id);
            if (gp == null || isPlayerOwned(guild.id, societyData)) continue;
            if (guild.ownerUUID == null || guild.hunters.size() >= 80) continue;
            if (reputation < -35 && (gp.officialGuild || gp.reputation > 65)) continue;
            candidates.add(guild);
        }
        if (candidates.isEmpty()) return null;
        candidates.sort(Comparator.comparingInt((GuildData g) -> {
            SocietyGuildProfile gp = societyData.getProfile(g.id);
            // Example: a guild of level 6 wants rank 3, so a rank 3 player scores 100. Guild
            // reputation 60 adds 12, and player level 50 adds 10, for 122. The level bonus is the
            // same for every guild, so it does not change the order.
            int desired = Math.max(1, Math.min(6, 1 + g.level / 3));
            int fit = 100 - Math.abs(desired - playerRank) * 18;
            if (gp != null) fit += gp.reputation / 5;
            fit += Math.min(20, level / 5);
            return fit;
        }).reversed());
        int pool = Math.min(candidates.size(), 8);
        return candidates.get(random.nextInt(pool));
    }

    /**
     * Nothing is changed unless the offer is open, the guild still exists and acceptInvitation
     * succeeds. A missing guild marks the offer EXPIRED.
     */
    public static String acceptOffer(ServerPlayer player, String offerKey) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        MinecraftServer server = player.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, societyData);
        RankerGuildOffer offer = profile.findRankerOffer(offerKey);
        long cycle = societyData.getSimulationCycle();
        if (offer == null) return "Ranker offer not found or ambiguous.";
        if (!offer.open(cycle)) return "That recruitment offer is no longer available.";
        GuildData guild = offer.guildId == null ? null : slrData.getGuild(offer.guildId);
        if (guild == null) {
            offer.status = "EXPIRED";
            societyData.setDirty();
            return "That guild is no longer active.";
        }

        PlayerGuildMembership.ActionResult result = PlayerGuildMembership.acceptInvitation(
                player, guild, server);
        if (!result.success()) return result.message();
        offer.status = "ACCEPTED";
        PlayerGuildFunds.add(player, offer.signingBonus);
        profile.rankerCareerEarnings += offer.signingBonus;
        profile.rankerContractGuildId = guild.id;
        profile.rankerDailySalary = Math.max(0L, offer.dailySalary);
        profile.lastRankerSalaryCycle = cycle - 1L;
        // Fame rises by 4 plus half the guild level; a level 7 guild gives 4 + 3 = 7.
        profile.rankerFame = Math.max(0, profile.rankerFame + 4 + Math.max(0, guild.level / 2));
        profile.rankerNextDutyCycle = cycle + 1L;
        profile.rankerDutyWindowStartCycle = cycle;
        profile.rankerDutyQuotaRequired = quotaForGuild(guild);
        profile.rankerDutyQuotaCompleted = 0;
        // Clears the ranker team so a team id from an earlier employer is not reused. A
        // guildTeamId that matches a team in the new guild is still honoured first by
        // ensureAssignedTeam.
        profile.rankerAssignedTeamId = null;
        profile.rankerAssignedTeamName = "Unassigned";
        GuildMultiplayerManager.ensureGuildTeamCapacity(server, guild);
        ensureAssignedTeam(profile, guild, societyData);
        societyData.putPlayerProfile(profile);
        return "Joined " + guild.name + ". Signing bonus: "
                + PlayerGuildMembership.money(offer.signingBonus) + ".";
    }

    /**
     * Unlike acceptOffer, this checks only the offer's status text and not its expiry cycle. An
     * offer past expiresCycle that no pass has marked yet can therefore still be declined.
     */
    public static String rejectOffer(ServerPlayer player, String offerKey) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        HunterSocietySavedData data = HunterSocietySavedData.get(player.getServer().overworld());
        SocietyPlayerProfile profile = data.getOrCreatePlayerProfile(player.getUUID());
        RankerGuildOffer offer = profile.findRankerOffer(offerKey);
        if (offer == null || !"OPEN".equals(offer.status)) return "Ranker offer not found.";
        offer.status = "REJECTED";
        data.putPlayerProfile(profile);
        return "Recruitment offer declined.";
    }

    /**
     * Training is free only when the active duty is TRAINING for the player's current guild.
     * Otherwise it costs 10000 plus 750 per level; level 20 pays 25000. When the gold cannot be
     * spent, nothing on the profile changes.
     */
    public static String train(ServerPlayer player) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        MinecraftServer server = player.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, data);
        if (profile.careerPath != PlayerCareerPath.RANKER) return "Ranker path required.";
        long cycle = data.getSimulationCycle();
        RankerAssignment duty = profile.activeRankerAssignment(cycle);
        boolean guildTrainingDuty = duty != null && "TRAINING".equals(duty.type)
                && profile.guildId != null && profile.guildId.equals(duty.guildId);
        long cost = guildTrainingDuty ? 0L
                : 10_000L + Math.max(1, HunterProgress.level(player)) * 750L;
        if (cost > 0L && !PlayerGuildFunds.spend(player, cost)) {
            return "Not enough Gold for Association training.";
        }
        profile.rankerTrainingSessions++;
        profile.rankerFame = Math.max(0, profile.rankerFame + 1);
        profile.guildContribution += 25L;
        if (guildTrainingDuty) completeDuty(player, profile, duty, data, slrData, cycle);
        data.putPlayerProfile(profile);
        return guildTrainingDuty
                ? "Guild training duty completed."
                : "Training completed. Career readiness improved; awakening rank is unchanged.";
    }

    /**
     * Every recorded clear counts as a raid and a success and adds the gate rank, held to 1 to 9,
     * as fame. A RAID duty needs the duty's own guild, a clear that is not external support and a
     * gate at or above the target rank. A SUPPORT duty needs only external support, from any
     * guild. TRAINING duties are never completed here.
     */
    public static void recordGateClear(ServerPlayer player,
                                       UUID operationGuildId,
                                       int gateRank,
                                       boolean externalSupport) {
        if (player == null || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, data);
        if (profile.careerPath != PlayerCareerPath.RANKER) return;
        profile.rankerRaids++;
        profile.rankerRaidSuccesses++;
        profile.rankerFame = Math.max(0, profile.rankerFame + Math.max(1, Math.min(9, gateRank)));
        long cycle = data.getSimulationCycle();
        RankerAssignment duty = profile.activeRankerAssignment(cycle);
        if (duty != null) {
            boolean sameGuild = profile.guildId != null && profile.guildId.equals(duty.guildId);
            boolean completesRaid = "RAID".equals(duty.type) && sameGuild && !externalSupport
                    && gateRank >= duty.targetGateRank;
            boolean completesSupport = "SUPPORT".equals(duty.type) && externalSupport;
            if (completesRaid || completesSupport) {
                completeDuty(player, profile, duty, data, slrData, cycle);
            }
        }
        data.putPlayerProfile(profile);
    }

    /**
     * Only OPEN duties are completed. The grade is read before and after the rewards so that a
     * promotion message is sent only when the grade changes. Consecutive misses reset to zero.
     */
    private static void completeDuty(ServerPlayer player,
                                     SocietyPlayerProfile profile,
                                     RankerAssignment duty,
                                     HunterSocietySavedData data,
                                     GuildSavedData slrData,
                                     long cycle) {
        if (duty == null || !"OPEN".equals(duty.status)) return;
        String oldGrade = gradeFor(profile);
        duty.status = "COMPLETED";
        duty.completedCycle = cycle;
        profile.rankerDutiesCompleted++;
        profile.rankerDutyQuotaCompleted++;
        profile.rankerConsecutiveMisses = 0;
        profile.guildReputation = clamp(profile.guildReputation + duty.rewardReputation, 0, 100);
        profile.guildContribution += 100L + duty.targetGateRank * 35L;
        profile.rankerFame = Math.max(0, profile.rankerFame + duty.rewardFame);
        // The next duty comes two cycles later, or three once the window quota is met. For
        // example, with a quota of 2, the second completion sets cycle plus 3.
        profile.rankerNextDutyCycle = cycle + 2L + (profile.rankerDutyQuotaCompleted
                >= profile.rankerDutyQuotaRequired ? 1L : 0L);
        long paid = payDutyReward(player, duty, data, slrData);
        profile.rankerCareerEarnings += paid;
        player.sendSystemMessage(Component.translatable(
                "message.hunter_society.ranker.duty_complete", duty.title, paid));
        String newGrade = gradeFor(profile);
        if (!newGrade.equals(oldGrade)) {
            player.sendSystemMessage(Component.translatable(
                    "message.hunter_society.ranker.promoted", newGrade));
        }
    }

    /**
     * Gold comes from the employer's treasury and is booked only when the funds are actually added
     * to the player. When nothing is paid, the full reward is added to the employer's unpaid
     * obligations.
     */
    private static long payDutyReward(ServerPlayer player,
                                      RankerAssignment duty,
                                      HunterSocietySavedData data,
                                      GuildSavedData slrData) {
        if (duty.rewardGold <= 0L || duty.guildId == null) return 0L;
        SocietyGuildProfile employer = data.getProfile(duty.guildId);
        long paid = employer == null ? 0L : Math.min(Math.max(0L, employer.treasury),
                duty.rewardGold);
        if (paid > 0L && PlayerGuildFunds.add(player, paid)) {
            employer.treasury -= paid;
            employer.totalExpenses += paid;
            employer.lastDailyExpenses += paid;
            return paid;
        }
        if (employer != null) employer.totalUnpaidObligations += duty.rewardGold;
        return 0L;
    }

    /**
     * Only for Rankers without a guild. Each player can take one normal and one emergency contract
     * per cycle.
     */
    public static String completeRaidContract(ServerPlayer player, boolean emergency) {
        if (player == null || player.getServer() == null) return "Player-only action.";
        MinecraftServer server = player.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, data);
        if (profile.careerPath != PlayerCareerPath.RANKER) return "Ranker path required.";
        if (PlayerGuildMembership.currentGuild(player, slrData) != null) {
            return "Guild Rankers receive assignments through their guild career.";
        }
        int rank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
        int level = Math.max(1, HunterProgress.level(player));
        long cycle = data.getSimulationCycle();
        // Each kind of call runs at most once per cycle. The emergency flag gives
        // emergency calls a separate roll.
        Map<UUID, Long> lastCycles = emergency ? LAST_EMERGENCY_CYCLE : LAST_CONTRACT_CYCLE;
        Long lastCycle = lastCycles.get(player.getUUID());
        if (lastCycle != null && lastCycle == cycle) {
            return emergency ? "Emergency response already taken this cycle."
                    : "Raid contract already taken this cycle.";
        }
        // The cycle is recorded before the roll, so a failed attempt also uses up the cycle.
        lastCycles.put(player.getUUID(), cycle);
        Random random = new Random(player.getUUID().hashCode() * 31L + cycle + (emergency ? 777L : 0L));
        // Example: rank 3 at level 100 gives 0.58 + 0.165 + 0.12 = 0.865, because the level term
        // is capped at 0.12. Rank 6 reaches the 0.94 cap from level 15.
        double successChance = Math.min(0.94D, 0.58D + rank * 0.055D + Math.min(0.12D, level / 500.0D));
        boolean success = random.nextDouble() < successChance;

        profile.rankerRaids++;
        if (success) profile.rankerRaidSuccesses++;
        if (emergency) profile.rankerEmergencyResponses++;
        // Pay grows with the square of the rank; rank 3 earns 28800 normally and 49500 in an
        // emergency.
        long reward = success ? rank * rank * (emergency ? 5500L : 3200L) : 0L;
        if (reward > 0L) {
            PlayerGuildFunds.add(player, reward);
            profile.rankerCareerEarnings += reward;
        }
        profile.rankerFame = Math.max(0, profile.rankerFame
                + (success ? rank * (emergency ? 4 : 2) : -1));
        profile.publicReputation = clamp(profile.publicReputation
                + (success ? (emergency ? 2 : 1) : 0), -100, 100);
        data.putPlayerProfile(profile);
        return success
                ? (emergency ? "Emergency response successful. " : "Raid contract successful. ")
                    + "+" + PlayerGuildMembership.money(reward)
                : (emergency ? "Emergency response failed." : "Raid contract failed. No reward issued.");
    }

    /**
     * A player without a guild is INDEPENDENT. Otherwise the grade depends on duties completed and
     * guild reputation.
     */
    public static String gradeFor(SocietyPlayerProfile profile) {
        if (profile == null || profile.guildId == null) return "INDEPENDENT";
        return gradeFor(profile.rankerDutiesCompleted, profile.guildReputation);
    }

    /**
     * Both limits must be met for the upper grades. For example, 25 completions with reputation 60
     * fall short of TEAM CAPTAIN and grade as SENIOR HUNTER. MEMBER needs only three completions.
     */
    private static String gradeFor(int completed, int reputation) {
        if (completed >= 35 && reputation >= 80) return "OFFICER";
        if (completed >= 20 && reputation >= 65) return "TEAM CAPTAIN";
        if (completed >= 10 && reputation >= 45) return "SENIOR HUNTER";
        if (completed >= 3) return "MEMBER";
        return "RECRUIT";
    }

    /**
     * Scans every player profile and treats the guild as player-owned when any profile in it has
     * the OWNER role.
     */
    private static boolean isPlayerOwned(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) return false;
        for (SocietyPlayerProfile profile : data.allPlayerProfiles()) {
            if (guildId.equals(profile.guildId) && profile.role == PlayerGuildRole.OWNER) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects min to be no greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
