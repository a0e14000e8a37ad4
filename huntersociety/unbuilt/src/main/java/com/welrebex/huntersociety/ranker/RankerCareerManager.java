/*
 * Simulates a Ranker career for each player on a daily tick and through player-triggered actions.
 * runDaily reconciles each online player's society profile. It then pays the salary from the
 * employer's treasury, expires stale offers and runs the duty cycle inside guilds that no player
 * owns, or rolls new recruitment offers for Rankers without a guild. Offers, duties, salary and
 * career counters live on the SocietyPlayerProfile inside HunterSocietySavedData. An independent
 * field contract lives in the player's persistent NBT under seven keys. Gate clears reported
 * through recordGateClear are what complete both guild duties and field contracts.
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
import com.welrebex.huntersociety.guild.PlayerGuildMembership;
import com.welrebex.huntersociety.market.PlayerGuildFunds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.api.HunterProgress;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class RankerCareerManager {
    /**
     * runDaily rolls no new offer while cycle - lastRankerOfferCycle < 4, so after an offer at
     * cycle 10 the next roll can happen at cycle 14.
     */
    private static final int OFFER_COOLDOWN_DAYS = 4;
    /**
     * An offer created at cycle 10 gets expiresCycle 16 and is only marked EXPIRED once the cycle
     * exceeds that, at cycle 17.
     */
    private static final int OFFER_LIFETIME_DAYS = 6;
    /**
     * The duty quota is settled and a fresh window opened once at least this many cycles have
     * passed since the window started.
     */
    private static final int DUTY_WINDOW_DAYS = 10;

    /**
     * These keys in the player's persistent CompoundTag hold at most one independent field
     * contract; a blank type means no contract, and clearFieldContract removes all seven together.
     */
    private static final String FIELD_CONTRACT_TYPE = "hs_ranker_field_contract_type";
    private static final String FIELD_CONTRACT_TARGET_RANK = "hs_ranker_field_contract_target_rank";
    private static final String FIELD_CONTRACT_ACCEPTED_CYCLE = "hs_ranker_field_contract_accepted_cycle";
    private static final String FIELD_CONTRACT_EXPIRES_CYCLE = "hs_ranker_field_contract_expires_cycle";
    private static final String FIELD_CONTRACT_REWARD = "hs_ranker_field_contract_reward";
    private static final String FIELD_CONTRACT_FAME = "hs_ranker_field_contract_fame";
    private static final String FIELD_CONTRACT_REPUTATION = "hs_ranker_field_contract_reputation";

    private RankerCareerManager() {}

    /**
     * Works only on players currently online. For each Ranker the order is: expire the field
     * contract, settle the contract guild and salary, expire offers, and then either run guild
     * duties or possibly roll a new offer. The saved data is marked dirty once at the end, only if
     * some step changed it.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData societyData = HunterSocietySavedData.get(server.overworld());
        boolean dirty = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, societyData);
            if (profile.careerPath != PlayerCareerPath.RANKER) continue;
            // Passes notify=true so the player is told an expired field contract paid nothing.
            expireFieldContract(player, cycle, true);
            GuildData currentGuild = PlayerGuildMembership.currentGuild(player, slrData);
            if (profile.rankerContractGuildId != null) {
                // Leaving or losing the contract guild ends employment, which cancels the open
                // duties and resets the salary fields.
                if (currentGuild == null || !profile.rankerContractGuildId.equals(currentGuild.id)) {
                    clearEmployment(profile);
                    dirty = true;
                } else {
                    // Stamping lastRankerSalaryCycle even on a shortfall means each cycle's salary
                    // is attempted at most once and never retried.
                    if (profile.rankerDailySalary > 0L && profile.lastRankerSalaryCycle < cycle) {
                        SocietyGuildProfile employer = societyData.getProfile(currentGuild.id);
                        long due = profile.rankerDailySalary;
                        // This pays what the treasury can cover: a treasury of 200 against a
                        // salary of 300 pays 200, and a negative treasury pays 0.
                        long paid = employer == null ? 0L : Math.min(Math.max(0L, employer.treasury), due);
                        // The treasury is debited only when crediting the player reports success,
                        // so a failed credit moves no Gold.
                        if (paid > 0L && PlayerGuildFunds.add(player, paid)) {
                            employer.treasury -= paid;
                            employer.totalExpenses += paid;
                            employer.lastDailyExpenses += paid;
                            employer.totalPayrollPaid += paid;
                            profile.rankerCareerEarnings += paid;
                        }
                        // Records the unpaid remainder, such as the 100 from the example above,
                        // against the employer.
                        if (employer != null && paid < due) employer.totalUnpaidObligations += (due - paid);
                        profile.lastRankerSalaryCycle = cycle;
                        dirty = true;
                    }
                }
            }
            for (RankerGuildOffer offer : profile.rankerOffers()) {
                if ("OPEN".equals(offer.status) && cycle > offer.expiresCycle) {
                    offer.status = "EXPIRED";
                    dirty = true;
                }
            }
            // Guilds that no player owns drive the duty cycle. expireDuty runs before ensureDuty
            // so that a failure's pushed rankerNextDutyCycle of cycle + 2 blocks a replacement
            // duty in the same cycle.
            if (currentGuild != null && !isPlayerOwned(currentGuild.id, societyData)) {
                ensureAssignedTeam(profile, currentGuild);
                updateDutyWindow(player, profile, currentGuild, societyData, cycle);
                expireDuty(player, profile, cycle);
                ensureDuty(player, profile, currentGuild, societyData, cycle);
                dirty = true;
                continue;
            }
            // Members of player-owned guilds get no duties and no offers here.
            if (currentGuild != null) continue;
            // The sentinel check must come first. cycle - Long.MIN_VALUE overflows to a negative
            // number, which would otherwise look like an active cooldown forever.
            if (profile.lastRankerOfferCycle != Long.MIN_VALUE && cycle - profile.lastRankerOfferCycle < OFFER_COOLDOWN_DAYS) continue;

            // The seed mixes the player UUID and the cycle, so a given player gets the same rolls
            // for the same cycle.
            Random random = new Random(player.getUUID().getMostSignificantBits() ^ Long.rotateLeft(player.getUUID().getLeastSignificantBits(), 11) ^ cycle * 0x9E3779B97F4A7C15L);
            int level = Math.max(1, HunterProgress.level(player));
            int rank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
            int reputation = profile.publicReputation;
            int fame = profile.rankerFame;
            // For rank 3, fame 80 and reputation 0 the chance is 0.07 + 0.075 + 0.10 + 0 = 0.245.
            // The fame bonus caps at 0.18, and the reputation term never drops below -0.05.
            double offerChance = 0.07D + rank * 0.025D + Math.min(0.18D, fame / 800.0D) + Math.max(-0.05D, reputation / 1000.0D);
            // A failed roll leaves lastRankerOfferCycle untouched, so the player rolls again on
            // the next cycle without waiting out the cooldown.
            if (random.nextDouble() > offerChance) continue;
            GuildData guild = chooseInterestedGuild(slrData, societyData, rank, level, reputation, random);
            if (guild == null) continue;
            SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
            RankerGuildOffer offer = new RankerGuildOffer();
            offer.guildId = guild.id;
            offer.guildName = guild.name == null ? "Guild" : guild.name;
            offer.createdCycle = cycle;
            offer.expiresCycle = cycle + OFFER_LIFETIME_DAYS;
            long salaryBase = switch (rank) {
                case 1 -> 150L;
                case 2 -> 300L;
                case 3 -> 700L;
                case 4 -> 1500L;
                case 5 -> 3000L;
                default -> 6000L;
            };
            // Adds 25 per level above 1, capped at 1500, a cap first reached at level 61. A rank 2
            // player at level 11 gets a base of 300 + 250 = 550.
            salaryBase += Math.min(1500L, Math.max(0, level - 1) * 25L);
            // The salary is scaled by a random factor between 0.90 and 1.15 and floored at 100, so
            // a base of 550 yields between 495 and about 632.
            offer.dailySalary = Math.max(100L, Math.round(salaryBase * (0.90D + random.nextDouble() * 0.25D)));
            // The signing bonus is 3 to 5 days of salary with a floor of 500; a salary of 550
            // times 4 gives 2200.
            offer.signingBonus = Math.max(500L, offer.dailySalary * (3L + random.nextInt(3)));
            // A guild without a society profile counts as reputation 50.
            int guildRep = guildProfile == null ? 50 : guildProfile.reputation;
            // For rank 2, level 11, reputation 10 and guild reputation 50 the base is 42 + 14 + 2
            // + 2 + 5 = 65. The random term adds -8 to +8, and the result is clamped to 5..99.
            offer.interest = clamp(42 + rank * 7 + level / 4 + reputation / 5 + guildRep / 10 + random.nextInt(17) - 8, 5, 99);
            profile.addRankerOffer(offer);
            profile.lastRankerOfferCycle = cycle;
            dirty = true;
        }
        if (dirty) societyData.setDirty();
    }

    /**
     * Resets every employment field to its empty or sentinel value. Only OPEN duties become
     * CANCELLED, so finished and failed duties stay as history. Offers, fame, warnings and
     * counters are left alone.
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
        for (RankerAssignment duty : profile.rankerAssignments()) if (duty != null && "OPEN".equals(duty.status)) duty.status = "CANCELLED";
    }

    /**
     * Keeps the current team if the guild still has it, refreshing its name. Otherwise it picks
     * among the up to three least-populated teams, using the player id hash. With five teams,
     * floorMod(hash, 3) picks index 0, 1 or 2 of the size-sorted copy, and the pick stays the same
     * while team sizes stay the same.
     */
    private static void ensureAssignedTeam(SocietyPlayerProfile profile, GuildData guild) {
        if (guild == null || guild.teams.isEmpty()) {
            profile.rankerAssignedTeamId = null;
            profile.rankerAssignedTeamName = "Unassigned";
            return;
        }
        if (profile.rankerAssignedTeamId != null) {
            GuildTeam team = guild.getTeam(profile.rankerAssignedTeamId);
            if (team != null) {
                profile.rankerAssignedTeamName = team.name == null ? "Team" : team.name;
                return;
            }
        }
        List<GuildTeam> teams = new ArrayList<>(guild.teams);
        // The sort is ascending by member count, and List.sort is stable, so tied teams keep the
        // guild's own order.
        teams.sort(Comparator.comparingInt(t -> t.memberIds.size()));
        int pick = Math.floorMod(profile.playerId.hashCode(), Math.min(3, teams.size()));
        GuildTeam chosen = teams.get(pick);
        profile.rankerAssignedTeamId = chosen.id;
        profile.rankerAssignedTeamName = chosen.name == null ? "Team" : chosen.name;
    }

    /**
     * The first call only opens a window. Later calls do nothing until 10 cycles have elapsed,
     * then charge 3 guild reputation per missed duty. A warning is added only when two or more
     * were missed: required 2 with 0 completed costs 6 reputation and one warning.
     */
    private static void updateDutyWindow(ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, HunterSocietySavedData data, long cycle) {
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
            player.sendSystemMessage(Component.translatable("message.hunter_society.ranker.quota_missed", missed));
        }

        // The new window starts at the current cycle rather than at the old start plus 10, so a
        // late settlement shifts later windows.
        profile.rankerDutyWindowStartCycle = cycle;
        profile.rankerDutyQuotaRequired = quotaForGuild(guild);
        profile.rankerDutyQuotaCompleted = 0;
        data.setDirty();
    }

    /**
     * Guild level 0-4 requires one duty per window, 5-8 requires two, and 9 or more requires
     * three.
     */
    private static int quotaForGuild(GuildData guild) {
        if (guild == null) return 1;
        if (guild.level >= 9) return 3;
        if (guild.level >= 5) return 2;
        return 1;
    }

    /**
     * An OPEN duty fails only once the cycle is strictly past dueCycle, so the due cycle itself
     * still counts. Each failure costs 5 guild reputation and 1 fame and delays the next duty to
     * cycle + 2.
     */
    private static void expireDuty(ServerPlayer player, SocietyPlayerProfile profile, long cycle) {
        for (RankerAssignment duty : profile.rankerAssignments()) {
            if (duty != null && "OPEN".equals(duty.status) && cycle > duty.dueCycle) {
                duty.status = "FAILED";
                duty.completedCycle = cycle;
                profile.rankerDutiesMissed++;
                profile.rankerConsecutiveMisses++;
                profile.guildReputation = clamp(profile.guildReputation - 5, 0, 100);
                profile.rankerFame = Math.max(0, profile.rankerFame - 1);
                profile.rankerNextDutyCycle = cycle + 2L;
                // Every third consecutive miss adds a warning and cuts the salary by 10 percent,
                // floored at 1, so 1000 becomes 900. completeDuty resets the streak.
                if (profile.rankerConsecutiveMisses > 0 && profile.rankerConsecutiveMisses % 3 == 0) {
                    profile.rankerWarnings++;
                    if (profile.rankerDailySalary > 0L) profile.rankerDailySalary = Math.max(1L, Math.round(profile.rankerDailySalary * 0.90D));
                }
                player.sendSystemMessage(Component.translatable("message.hunter_society.ranker.duty_failed", duty.title));
            }
        }
    }

    /**
     * Keeps at most one active duty. The very first call only schedules a duty for the next cycle.
     * After that a new duty is created once rankerNextDutyCycle is reached.
     */
    private static void ensureDuty(ServerPlayer player, SocietyPlayerProfile profile, GuildData guild, HunterSocietySavedData data, long cycle) {
        if (profile.activeRankerAssignment(cycle) != null) return;
        if (profile.rankerNextDutyCycle == Long.MIN_VALUE) {
            profile.rankerNextDutyCycle = cycle + 1L;
            return;
        }
        if (cycle < profile.rankerNextDutyCycle) return;
        // The seed mixes the player id, the guild id and the cycle, so a given player gets the
        // same duty from a guild in a given cycle.
        Random random = new Random(profile.playerId.getMostSignificantBits() ^ Long.rotateLeft(profile.playerId.getLeastSignificantBits(), 17) ^ guild.id.getLeastSignificantBits() ^ cycle * -3335678366873096957L);
        int playerRank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
        int roll = random.nextInt(100);
        // A roll of 0-57 gives RAID (58 percent), 58-79 gives TRAINING (22 percent), and 80-99
        // gives SUPPORT (20 percent).
        String type = roll < 58 ? "RAID" : roll < 80 ? "TRAINING" : "SUPPORT";
        RankerAssignment duty = new RankerAssignment();
        duty.guildId = guild.id;
        duty.guildName = guild.name == null ? "Guild" : guild.name;
        duty.type = type;
        duty.assignedCycle = cycle;
        duty.dueCycle = cycle + (type.equals("TRAINING") ? 4L : 5L);
        // The target is the player's rank, raised by one with a 1-in-5 chance and capped at 6.
        duty.targetGateRank = clamp(playerRank + (random.nextInt(5) == 0 ? 1 : 0), 1, 6);
        long baseReward = dutyReward(duty.targetGateRank);
        // A rank 3 target has a base of 2500, so RAID pays 2500, TRAINING pays max(750, 1250) =
        // 1250, and SUPPORT pays 3125.
        duty.rewardGold = type.equals("TRAINING") ? Math.max(750L, baseReward / 2L) : type.equals("SUPPORT") ? Math.round(baseReward * 1.25D) : baseReward;
        duty.rewardReputation = type.equals("SUPPORT") ? 6 : 4;
        // TRAINING always gives 1 fame. The other types give the target rank but at least 2.
        duty.rewardFame = type.equals("TRAINING") ? 1 : Math.max(2, duty.targetGateRank);
        String rankLabel = DungeonExpansionCompatibility.rankLabel(duty.targetGateRank);
        if (type.equals("RAID")) {
            duty.title = rankLabel + "-Rank Guild Raid";
            duty.detail = "Clear a " + rankLabel + "-Rank or higher Gate while representing " + duty.guildName + ".";
        } else if (type.equals("TRAINING")) {
            duty.title = "Mandatory Team Training";
            duty.detail = "Complete a guild training session before the deadline.";
        } else {
            duty.title = "Raid Support Assignment";
            duty.detail = "Assist another active raid or guild operation before the deadline.";
        }
        profile.addRankerAssignment(duty);
        profile.lastRankerDutyCycle = cycle;
        player.sendSystemMessage(Component.translatable("message.hunter_society.ranker.duty_assigned", duty.title, duty.dueCycle));
        data.setDirty();
    }

    /**
     * Out-of-range ranks are clamped first, so 0 pays as rank 1 and 9 pays as rank 6.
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
     * Candidates must have a society profile, an owner UUID, fewer than 80 hunters and no player
     * owner. A player with reputation of -35 or more accepts any of them. Below that, only
     * non-official guilds with reputation of 65 or less remain. The result is drawn at random from
     * the eight best-fitting candidates.
     */
    private static GuildData chooseInterestedGuild(GuildSavedData slrData, HunterSocietySavedData societyData,
                                                   int playerRank, int level, int reputation, Random random) {
        List<GuildData> candidates = new ArrayList<>();
        for (GuildData guild : slrData.allGuilds()) {
            SocietyGuildProfile gp = societyData.getProfile(guild.id);
            if (gp == null || isPlayerOwned(guild.id, societyData) || guild.ownerUUID == null || guild.hunters.size() >= 80) continue;
            if (reputation >= -35 || (!gp.officialGuild && gp.reputation <= 65)) candidates.add(guild);
        }
        if (candidates.isEmpty()) return null;
        candidates.sort(Comparator.comparingInt((GuildData g) -> {
            SocietyGuildProfile gp = societyData.getProfile(g.id);
            // The desired rank is 1 + level / 3 clamped to 1..6. A level 6 guild wants rank 3, so
            // a rank 4 player scores 100 - 18 = 82 plus a fifth of the guild's reputation.
            int desired = Math.max(1, Math.min(6, 1 + g.level / 3));
            int fit = 100 - Math.abs(desired - playerRank) * 18;
            if (gp != null) fit += gp.reputation / 5;
            // This level term is the same for every candidate, so it never changes the order.
            fit += Math.min(20, level / 5);
            return fit;
        }).reversed());
        // With fewer than eight candidates the draw covers all of them.
        int pool = Math.min(candidates.size(), 8);
        return candidates.get(random.nextInt(pool));
    }

    /**
     * The offer is checked before any change. Joining through acceptInvitation happens before the
     * offer or profile is modified, so a refused join leaves the offer OPEN and the profile
     * untouched.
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
        // An offer whose guild has vanished is closed on the spot, so it cannot be retried.
        if (guild == null) {
            offer.status = "EXPIRED";
            societyData.setDirty();
            return "That guild is no longer active.";
        }
        PlayerGuildMembership.ActionResult result = PlayerGuildMembership.acceptInvitation(player, guild, server);
        if (!result.success()) return result.message();
        offer.status = "ACCEPTED";
        PlayerGuildFunds.add(player, offer.signingBonus);
        profile.rankerCareerEarnings += offer.signingBonus;
        profile.rankerContractGuildId = guild.id;
        profile.rankerDailySalary = Math.max(0L, offer.dailySalary);
        // Setting the last salary cycle one cycle back makes the runDaily check
        // lastRankerSalaryCycle < cycle pass for the current cycle.
        profile.lastRankerSalaryCycle = cycle - 1L;
        // Joining adds 4 fame plus half the guild level, so a level 7 guild gives 7.
        profile.rankerFame = Math.max(0, profile.rankerFame + 4 + Math.max(0, guild.level / 2));
        profile.rankerNextDutyCycle = cycle + 1L;
        profile.rankerDutyWindowStartCycle = cycle;
        profile.rankerDutyQuotaRequired = quotaForGuild(guild);
        profile.rankerDutyQuotaCompleted = 0;
        profile.rankerAssignedTeamId = null;
        profile.rankerAssignedTeamName = "Unassigned";
        // The team id is cleared first so ensureAssignedTeam picks afresh and does not keep a team
        // id from an earlier guild.
        ensureAssignedTeam(profile, guild);
        societyData.putPlayerProfile(profile);
        return "Joined " + guild.name + ". Signing bonus: " + PlayerGuildMembership.money(offer.signingBonus) + ".";
    }

    /**
     * Uses the profile as stored without reconciling it. Any OPEN offer can be declined, including
     * one past its expiry that runDaily has not yet marked.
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
     * Training is free when the active duty is TRAINING for the player's current guild, and it
     * then completes that duty. Otherwise it costs 10000 + 750 per level, so level 20 pays 25000.
     * Either way it adds one session, 1 fame and 25 contribution.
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
        long cost = guildTrainingDuty ? 0L : (10000L + Math.max(1, HunterProgress.level(player)) * 750L);
        if (cost > 0L && !PlayerGuildFunds.spend(player, cost)) {
            return "Not enough Gold for Association training.";
        }
        profile.rankerTrainingSessions += 1L;
        profile.rankerFame = Math.max(0, profile.rankerFame + 1);
        profile.guildContribution += 25L;
        if (guildTrainingDuty) completeDuty(player, profile, duty, data, slrData, cycle);
        data.putPlayerProfile(profile);
        return guildTrainingDuty
                ? "Guild training duty completed."
                : "Training completed. Career readiness improved; awakening rank is unchanged.";
    }

    /**
     * Every clear adds fame and a solo or party count, plus a chat message. For Rankers it can
     * also complete the active guild duty or, when the player has no guild, the field contract.
     * The profile is stored once at the end.
     */
    public static void recordGateClear(ServerPlayer player, UUID operationGuildId, int gateRank, boolean externalSupport, boolean trueSoloClear) {
        if (player == null || player.getServer() == null) return;
        MinecraftServer server = player.getServer();
        GuildSavedData slrData = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile profile = PlayerGuildMembership.reconcile(player, slrData, data);
        // Gate ranks here run from 1 to 9, wider than the 1..6 player ranks used elsewhere.
        int safeRank = Math.max(1, Math.min(9, gateRank));
        int fameReward = fameForGateClear(safeRank, trueSoloClear);
        // Captured before the update so the new-best message below can compare against the old
        // record.
        int previousHighestSolo = profile.highestSoloGateRank;

        profile.rankerFame = Math.max(0, profile.rankerFame + fameReward);
        profile.fameFromGateClears = Math.max(0L, profile.fameFromGateClears + fameReward);
        profile.addGateClear(DungeonExpansionCompatibility.rankLabel(safeRank));
        if (trueSoloClear) {
            profile.soloGateClears += 1L;
            profile.highestSoloGateRank = Math.max(profile.highestSoloGateRank, safeRank);
        } else {
            profile.partyGateClears += 1L;
        }

        Component clearType = Component.translatable(trueSoloClear
                ? "message.hunter_society.fame.clear_type.solo"
                : "message.hunter_society.fame.clear_type.party");
        player.sendSystemMessage(Component.translatable(
                "message.hunter_society.fame.gate_clear",
                clearType,
                DungeonExpansionCompatibility.rankLabel(safeRank),
                fameReward,
                profile.rankerFame));
        if (trueSoloClear && safeRank > previousHighestSolo) {
            player.sendSystemMessage(Component.translatable(
                    "message.hunter_society.fame.new_best_solo",
                    DungeonExpansionCompatibility.rankLabel(safeRank),
                    profile.soloGateClears));
        }

        if (profile.careerPath == PlayerCareerPath.RANKER) {
            profile.rankerRaids += 1L;
            profile.rankerRaidSuccesses += 1L;
            long cycle = data.getSimulationCycle();
            RankerAssignment duty = profile.activeRankerAssignment(cycle);
            if (duty != null) {
                boolean sameGuild = profile.guildId != null && profile.guildId.equals(duty.guildId);
                // A RAID duty needs the player's current guild to match the duty's guild, a clear
                // that is not external support, and a gate at or above the target. A SUPPORT duty
                // needs only external support.
                boolean completesRaid = "RAID".equals(duty.type) && sameGuild && !externalSupport && safeRank >= duty.targetGateRank;
                boolean completesSupport = "SUPPORT".equals(duty.type) && externalSupport;
                if (completesRaid || completesSupport) completeDuty(player, profile, duty, data, slrData, cycle);
            }
            // Field contracts only advance for players without a guild, matching
            // completeRaidContract's refusal to start one for guild members.
            if (PlayerGuildMembership.currentGuild(player, slrData) == null) {
                tryCompleteFieldContract(player, profile, safeRank, externalSupport, data);
            }
        }
        data.putPlayerProfile(profile);
    }

    /**
     * Fame for a Gate clear. Solo clears are scaled much more aggressively
     * than party clears.
     */
    public static int fameForGateClear(int gateRank, boolean solo) {
        // Solo clears pay about two and a half times party clears at the high end: rank 6 gives 20
        // solo against 8 in a party, and ranks 9 and above give 65 against 25.
        int rank = Math.max(1, Math.min(9, gateRank));
        if (solo) {
            return switch (rank) {
                case 1 -> 2;
                case 2 -> 3;
                case 3 -> 5;
                case 4 -> 8;
                case 5 -> 12;
                case 6 -> 20;
                case 7 -> 30;
                case 8 -> 45;
                default -> 65;
            };
        }
        return switch (rank) {
            case 1, 2 -> 1;
            case 3 -> 2;
            case 4 -> 3;
            case 5 -> 5;
            case 6 -> 8;
            case 7 -> 12;
            case 8 -> 18;
            default -> 25;
        };
    }

    /**
     * Ignores anything not OPEN, so one duty can never pay twice. The grade is read before and
     * after the rewards so that a promotion message appears only when the grade actually changes.
     */
    private static void completeDuty(ServerPlayer player, SocietyPlayerProfile profile, RankerAssignment duty,
                                     HunterSocietySavedData data, GuildSavedData slrData, long cycle) {
        if (duty == null || !"OPEN".equals(duty.status)) return;
        String oldGrade = gradeFor(profile);
        duty.status = "COMPLETED";
        duty.completedCycle = cycle;
        profile.rankerDutiesCompleted++;
        profile.rankerDutyQuotaCompleted++;
        profile.rankerConsecutiveMisses = 0;
        profile.guildReputation = clamp(profile.guildReputation + duty.rewardReputation, 0, 100);
        // Contribution is 100 plus 35 per target rank, so a rank 3 duty adds 205.
        profile.guildContribution += (100L + duty.targetGateRank * 35L);
        profile.rankerFame = Math.max(0, profile.rankerFame + duty.rewardFame);
        // The next duty comes two cycles later, or three once the window's quota is met. With a
        // quota of 2, the second completion schedules the next duty at cycle + 3.
        profile.rankerNextDutyCycle = cycle + 2L + (profile.rankerDutyQuotaCompleted >= profile.rankerDutyQuotaRequired ? 1L : 0L);
        long paid = payDutyReward(player, duty, data, slrData);
        profile.rankerCareerEarnings += paid;
        player.sendSystemMessage(Component.translatable("message.hunter_society.ranker.duty_complete", duty.title, paid));
        String newGrade = gradeFor(profile);
        if (!newGrade.equals(oldGrade)) {
            player.sendSystemMessage(Component.translatable("message.hunter_society.ranker.promoted", newGrade));
        }
    }

    /**
     * Pays as much of the reward as the employer's treasury covers and returns the amount actually
     * credited. That amount is 0 when the duty has no guild, the employer profile is gone, or the
     * credit fails.
     */
    private static long payDutyReward(ServerPlayer player, RankerAssignment duty,
                                      HunterSocietySavedData data, GuildSavedData slrData) {
        if (duty.rewardGold <= 0L || duty.guildId == null) return 0L;
        SocietyGuildProfile employer = data.getProfile(duty.guildId);
        long paid = employer == null ? 0L : Math.min(Math.max(0L, employer.treasury), duty.rewardGold);
        if (paid > 0L && PlayerGuildFunds.add(player, paid)) {
            employer.treasury -= paid;
            employer.totalExpenses += paid;
            employer.lastDailyExpenses += paid;
            return paid;
        }
        // When nothing was paid, the whole reward is recorded as an unpaid obligation.
        if (employer != null) employer.totalUnpaidObligations += duty.rewardGold;
        return 0L;
    }

    /**
     * Starts, rather than completes, a field contract for a Ranker without a guild. Stale
     * contracts are expired first so they cannot block a new one, and an existing live contract is
     * only described back to the player. Nothing is paid here; tryCompleteFieldContract pays on a
     * matching clear.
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

        long cycle = data.getSimulationCycle();
        expireFieldContract(player, cycle, false);
        // CompoundTag.getString returns an empty string for a missing key, so isBlank means no
        // contract.
        String currentType = player.getPersistentData().getString(FIELD_CONTRACT_TYPE);
        if (!currentType.isBlank()) {
            int target = Math.max(1, player.getPersistentData().getInt(FIELD_CONTRACT_TARGET_RANK));
            long expires = player.getPersistentData().getLong(FIELD_CONTRACT_EXPIRES_CYCLE);
            return "You already have an active " + ("EMERGENCY".equals(currentType) ? "Emergency Response" : "Raid Contract")
                    + ": clear a " + DungeonExpansionCompatibility.rankLabel(target)
                    + "-Rank or higher Gate" + ("EMERGENCY".equals(currentType) ? " while assisting another raid" : "")
                    + ". Expires in " + Math.max(0L, expires - cycle) + " Society day(s).";
        }

        int playerRank = Math.max(1, Math.min(6, HunterProgress.rankNumber(player)));
        // An emergency targets one rank below the player, but never below 1.
        int targetRank = emergency ? Math.max(1, playerRank - 1) : playerRank;
        // The reward grows with the square of the target. A rank 4 raid pays 16 × 3200 = 51200
        // with 8 fame and expires at cycle + 3. A rank 3 emergency pays 9 × 5500 = 49500 with 12
        // fame and expires at cycle + 2.
        long reward = (long) targetRank * targetRank * (emergency ? 5_500L : 3_200L);
        int fame = targetRank * (emergency ? 4 : 2);
        int reputation = emergency ? 2 : 1;
        long expires = cycle + (emergency ? 2L : 3L);

        CompoundTag tag = player.getPersistentData();
        tag.putString(FIELD_CONTRACT_TYPE, emergency ? "EMERGENCY" : "RAID");
        tag.putInt(FIELD_CONTRACT_TARGET_RANK, targetRank);
        tag.putLong(FIELD_CONTRACT_ACCEPTED_CYCLE, cycle);
        tag.putLong(FIELD_CONTRACT_EXPIRES_CYCLE, expires);
        tag.putLong(FIELD_CONTRACT_REWARD, reward);
        tag.putInt(FIELD_CONTRACT_FAME, fame);
        tag.putInt(FIELD_CONTRACT_REPUTATION, reputation);

        String objective = emergency
                ? "assist an existing raid and clear a " + DungeonExpansionCompatibility.rankLabel(targetRank) + "-Rank or higher Gate"
                : "clear a " + DungeonExpansionCompatibility.rankLabel(targetRank) + "-Rank or higher Gate";
        return (emergency ? "Emergency Response accepted: " : "Raid Contract accepted: ") + objective
                + ". Reward: " + PlayerGuildMembership.money(reward)
                + " + " + fame + " Fame. No reward is paid until the real Gate is cleared.";
    }

    /**
     * Expires a stale contract first. A clear then counts only if it meets the target rank and
     * matches the contract type: EMERGENCY needs external support, and RAID must not have it. Fame
     * and public reputation are awarded even if the Gold credit fails.
     */
    private static void tryCompleteFieldContract(ServerPlayer player, SocietyPlayerProfile profile,
                                                 int clearedRank, boolean externalSupport,
                                                 HunterSocietySavedData data) {
        if (player == null || profile == null || data == null) return;
        long cycle = data.getSimulationCycle();
        expireFieldContract(player, cycle, false);
        CompoundTag tag = player.getPersistentData();
        String type = tag.getString(FIELD_CONTRACT_TYPE);
        if (type.isBlank()) return;
        int targetRank = Math.max(1, tag.getInt(FIELD_CONTRACT_TARGET_RANK));
        if (clearedRank < targetRank) return;
        if ("EMERGENCY".equals(type) && !externalSupport) return;
        if ("RAID".equals(type) && externalSupport) return;

        long reward = Math.max(0L, tag.getLong(FIELD_CONTRACT_REWARD));
        int fame = Math.max(0, tag.getInt(FIELD_CONTRACT_FAME));
        int reputation = Math.max(0, tag.getInt(FIELD_CONTRACT_REPUTATION));
        if (reward > 0L && PlayerGuildFunds.add(player, reward)) {
            profile.rankerCareerEarnings += reward;
        } else if (reward > 0L) {
            player.sendSystemMessage(Component.literal("Contract completed, but the Gold reward could not be credited. Fame was still awarded."));
            // The reward is zeroed so that the summary message reports the Gold that was actually
            // paid.
            reward = 0L;
        }
        profile.rankerFame = Math.max(0, profile.rankerFame + fame);
        // Public reputation is kept within -100..100.
        profile.publicReputation = clamp(profile.publicReputation + reputation, -100, 100);
        if ("EMERGENCY".equals(type)) profile.rankerEmergencyResponses += 1L;
        clearFieldContract(player);
        data.putPlayerProfile(profile);
        player.sendSystemMessage(Component.literal(
                ("EMERGENCY".equals(type) ? "Emergency Response completed" : "Raid Contract completed")
                        + ": +" + PlayerGuildMembership.money(reward)
                        + " • +" + fame + " Fame • +" + reputation + " Reputation."));
    }

    /**
     * The contract stays live through its expiry cycle and is removed only once the cycle is
     * strictly later.
     */
    private static void expireFieldContract(ServerPlayer player, long cycle, boolean notify) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        String type = tag.getString(FIELD_CONTRACT_TYPE);
        if (type.isBlank()) return;
        long expires = tag.getLong(FIELD_CONTRACT_EXPIRES_CYCLE);
        // A missing expiry key reads as 0, and any value of 0 or less is treated as never
        // expiring.
        if (expires <= 0L || cycle <= expires) return;
        clearFieldContract(player);
        if (notify) player.sendSystemMessage(Component.literal(("EMERGENCY".equals(type) ? "Emergency Response expired." : "Raid Contract expired.") + " No reward was issued."));
    }

    private static void clearFieldContract(ServerPlayer player) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        tag.remove(FIELD_CONTRACT_TYPE);
        tag.remove(FIELD_CONTRACT_TARGET_RANK);
        tag.remove(FIELD_CONTRACT_ACCEPTED_CYCLE);
        tag.remove(FIELD_CONTRACT_EXPIRES_CYCLE);
        tag.remove(FIELD_CONTRACT_REWARD);
        tag.remove(FIELD_CONTRACT_FAME);
        tag.remove(FIELD_CONTRACT_REPUTATION);
    }

    /**
     * Players without a guild are always INDEPENDENT. Otherwise the grade depends on both
     * completed duties and guild reputation.
     */
    public static String gradeFor(SocietyPlayerProfile profile) {
        if (profile == null || profile.guildId == null) return "INDEPENDENT";
        return gradeFor(profile.rankerDutiesCompleted, profile.guildReputation);
    }

    /**
     * Each grade needs both thresholds. 25 completions with reputation 60 fail TEAM CAPTAIN's 65
     * and give SENIOR HUNTER, and 3 completions give MEMBER at any reputation.
     */
    private static String gradeFor(int completed, int reputation) {
        if (completed >= 35 && reputation >= 80) return "OFFICER";
        if (completed >= 20 && reputation >= 65) return "TEAM CAPTAIN";
        if (completed >= 10 && reputation >= 45) return "SENIOR HUNTER";
        if (completed >= 3) return "MEMBER";
        return "RECRUIT";
    }

    /**
     * A guild counts as player-owned when any stored profile has that guild id with the OWNER
     * role. The check scans every profile on each call.
     */
    private static boolean isPlayerOwned(UUID guildId, HunterSocietySavedData data) {
        if (guildId == null || data == null) return false;
        for (SocietyPlayerProfile profile : data.allPlayerProfiles()) {
            if (guildId.equals(profile.guildId) && profile.role == PlayerGuildRole.OWNER) return true;
        }
        return false;
    }

    /**
     * Bounds are inclusive; callers use it for the ranges 0..100, -100..100, 5..99 and 1..6.
     */
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
}
