/*
 * Simulates guild hunters asking to resign or retire, and lets guild leaders accept a request or
 * answer it with a retention offer. runDaily recomputes each member's departure pressure and
 * removes hunters whose notice has run out. In player-owned guilds, a seeded roll may also open a
 * new request and alert online leaders. acceptDeparture and retentionOffer resolve the acting
 * player's guild and the named hunter through a shared Context, then either process the departure
 * or score the offer. Hunter state lives in HunterSocietySavedData profiles and the roster in
 * GuildSavedData, and processDeparture marks both stores dirty.
 */
package com.welrebex.huntersociety.career;

import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.guild.GuildPermission;
import com.welrebex.huntersociety.guild.GuildPermissionManager;
import com.welrebex.huntersociety.guild.PlayerGuildMembership;

import java.util.Locale;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class HunterRetentionManager {
    /**
     * Notice windows in simulation cycles, added to the request cycle to form the deadline; a
     * retirement request resolves two cycles sooner than a resignation.
     */
    private static final long NORMAL_NOTICE_DAYS = 5L;
    private static final long RETIREMENT_NOTICE_DAYS = 3L;

    private HunterRetentionManager() {}

    /**
     * Meant to run once per simulation cycle. The stored resignationPressure is recomputed for
     * every guild member with an existing guild, whether or not a request is open.
     */
    public static void runDaily(MinecraftServer server, long cycle) {
        if (server == null) return;
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        boolean dirty = false;
        for (SocietyHunterProfile hunter : data.allHunterProfiles()) {
            // Only hunters that belong to a guild take part, so free agents and retirees are never
            // asked to leave again.
            if (hunter == null || hunter.slrGuildId == null || !hunter.isGuildMember()) continue;
            GuildData guild = guilds.getGuild(hunter.slrGuildId);
            if (guild == null) continue;
            int pressure = departurePressure(guild, hunter, data, cycle);
            hunter.resignationPressure = pressure;

            if (hunter.resignationPending) {
                // A negative deadline means no deadline is set. The check is strictly greater, so
                // a resignation filed on cycle 10 has deadline 15 and leaves on the first run with
                // cycle 16.
                if (hunter.resignationDeadlineCycle >= 0L && cycle > hunter.resignationDeadlineCycle) {
                    processDeparture(guild, hunter, data, guilds, hunter.retirementRequested, hunter.retirementRequested
                            ? "retirement_notice_expired" : "resignation_notice_expired");
                } else {
                    data.putHunterProfile(hunter);
                }
                // Pending requests always set the dirty flag, even when the profile is only
                // re-stored.
                dirty = true;
                continue;
            }

            // New requests arise only in player-owned guilds, but requests that are already
            // pending still expire in any guild (handled above).
            if (!GuildTreasuryManager.isPlayerOwned(guild.id, data)) continue;
            // Below 72 pressure no request is possible; the profile is stored so the new pressure
            // value is kept.
            if (pressure < 72) {
                data.putHunterProfile(hunter);
                continue;
            }
            // The seed mixes the hunter id with the cycle, so reruns of the same cycle give the
            // same rolls, while each hunter and day gets its own sequence.
            Random rng = new Random(hunter.hunterId.getMostSignificantBits() ^ Long.rotateLeft(hunter.hunterId.getLeastSignificantBits(), 13)
                    ^ cycle * -3335678366873096957L);
            // Chance grows 1.2 points per pressure point above 70: pressure 72 gives 0.064 and
            // pressure 100 gives 0.40. Pressure is clamped to 100, so the 0.45 cap is not reached.
            double requestChance = Math.min(0.45D, 0.04D + Math.max(0, pressure - 70) * 0.012D);
            if (rng.nextDouble() > requestChance) {
                data.putHunterProfile(hunter);
                continue;
            }

            // The retirement roll draws from the same generator after the request roll, so it is
            // also repeatable for a given hunter and cycle.
            boolean retirement = shouldRetire(hunter, pressure, rng);
            hunter.resignationPending = true;
            hunter.retirementRequested = retirement;
            hunter.resignationReason = departureReason(guild, hunter, data, retirement);
            hunter.resignationRequestedCycle = cycle;
            hunter.resignationDeadlineCycle = cycle + (retirement ? RETIREMENT_NOTICE_DAYS : NORMAL_NOTICE_DAYS);
            hunter.lastOutcome = retirement ? "retirement_requested" : "resignation_requested";
            hunter.addCareerEvent((retirement ? "Retirement" : "Resignation") + " request submitted: " + hunter.resignationReason);
            data.putHunterProfile(hunter);
            dirty = true;
            // Leaders are told after the reason and type are set, because the message reads them
            // from the profile.
            notifyLeadership(server, guild, hunter);
        }
        if (dirty) data.setDirty();
    }

    /**
     * Lets a leader end the notice period early; the hunter leaves at once with an "approved"
     * outcome instead of waiting for the deadline.
     */
    public static String acceptDeparture(ServerPlayer actor, String hunterQuery) {
        Context ctx = context(actor, hunterQuery);
        if (!ctx.ok) return ctx.message;
        SocietyHunterProfile hunter = ctx.hunter;
        if (!hunter.resignationPending) return hunter.name + " has no active resignation request.";
        boolean retirement = hunter.retirementRequested;
        processDeparture(ctx.guild, hunter, ctx.data, ctx.guildSavedData, retirement,
                retirement ? "retirement_approved" : "resignation_approved");
        return retirement
                ? hunter.name + " retired from Hunter work."
                : hunter.name + " left the guild by mutual agreement.";
    }

    /**
     * Checks run in order: an open request, the final-retirement block, then treasury cover for
     * the bonus, then payroll health. The bonus is only paid after the hunter accepts, so a
     * declined offer costs the guild nothing.
     */
    public static String retentionOffer(ServerPlayer actor, String hunterQuery, long salary, GuildMemberGrade proposedGrade,
            long retentionBonus) {
        Context ctx = context(actor, hunterQuery);
        if (!ctx.ok) return ctx.message;
        SocietyHunterProfile hunter = ctx.hunter;
        if (!hunter.resignationPending) return hunter.name + " has no active resignation request.";
        // At pressure 92 or more a retirement request cannot be countered, so no roll is made.
        if (hunter.retirementRequested && hunter.resignationPressure >= 92) {
            return hunter.name + " has made a final retirement decision. A retention offer will not change it.";
        }

        long newSalary = Math.max(1L, salary);
        long bonus = Math.max(0L, retentionBonus);
        GuildMemberGrade grade = proposedGrade == null ? hunter.guildGrade : proposedGrade;
        // The offered grade is capped at vice master and never falls below the hunter's current
        // grade; a lower grade becomes a same-grade offer.
        if (grade == GuildMemberGrade.GUILD_MASTER) grade = GuildMemberGrade.VICE_MASTER;
        if (grade.weight() < hunter.guildGrade.weight()) grade = hunter.guildGrade;
        if (bonus > 0L && !GuildTreasuryManager.canSpend(ctx.guild, bonus, ctx.data)) {
            return "Guild Treasury cannot cover the retention bonus.";
        }
        if (GuildEconomyRules.contractHealth(ctx.guild, ctx.data, newSalary) == GuildEconomyRules.ContractHealth.UNSUSTAINABLE) {
            return "That salary would make the guild payroll unsustainable.";
        }

        // Score example: expected salary 100 and offer 150 gives 36, capped at 35. The same grade
        // adds 0, and a bonus of 600 adds 10. Loyalty and career satisfaction of 50 add 0, and
        // pressure 80 subtracts 5. That totals 75, and after the roll of minus 8 to plus 8 it
        // still clears 55.
        long expected = GuildEconomyRules.expectedContractSalary(ctx.guild, hunter, grade, ctx.data);
        double salaryRatio = newSalary / (double) Math.max(1L, expected);
        int score = 35;
        score += (int) Math.round(Math.min(35.0D, salaryRatio * 24.0D));
        score += Math.max(0, grade.weight() - hunter.guildGrade.weight()) * 9;
        // The bonus counts in units of three days of expected salary, 5 points per whole unit, at
        // most 15.
        score += Math.min(15, (int) (bonus / Math.max(1L, expected * 3L)) * 5);
        score += Math.max(-12, Math.min(12, (hunter.loyalty - 50) / 3));
        score += Math.max(-15, Math.min(10, (hunter.careerSatisfaction - 50) / 3));
        // Pressure above 70 lowers the score, and each declined offer raises pressure by 5, so
        // repeated offers get harder.
        score -= Math.max(0, hunter.resignationPressure - 70) / 2;
        if (hunter.retirementRequested) score -= 25;
        // The seed uses the cycle and the salary, so repeating an identical offer on the same
        // cycle gives the same result, while changing the salary rerolls it.
        Random rng = new Random(hunter.hunterId.getLeastSignificantBits() ^ ctx.data.getSimulationCycle() * 37L ^ newSalary);
        // nextInt(17) minus 8 spreads the score by at most 8 either way around the threshold of
        // 55.
        boolean accepts = score + rng.nextInt(17) - 8 >= 55;
        if (!accepts) {
            hunter.resignationPressure = Math.min(100, hunter.resignationPressure + 5);
            hunter.lastOutcome = "retention_offer_declined";
            hunter.addCareerEvent("Declined retention offer from " + ctx.guild.name);
            ctx.data.putHunterProfile(hunter);
            return hunter.name + " declined the retention offer. The resignation request remains active.";
        }

        // If payment fails at this point, the hunter is left unchanged and the request stays open.
        if (bonus > 0L && !GuildTreasuryManager.spend(ctx.guild, bonus, ctx.data, GuildTreasuryManager.FlowKind.MARKET)) {
            return "Retention bonus payment failed.";
        }
        hunter.dailySalary = newSalary;
        hunter.contractSalaryCustomized = true;
        hunter.contractSignedCycle = ctx.data.getSimulationCycle();
        hunter.guildGrade = grade;
        hunter.salarySatisfaction = clamp(hunter.salarySatisfaction + 18, 0, 100);
        hunter.careerSatisfaction = clamp(hunter.careerSatisfaction + 20, 0, 100);
        hunter.loyalty = clamp(hunter.loyalty + 8, 0, 100);
        // Clearing the request also drops pressure by 35, giving the retained hunter a margin
        // below the request threshold of 72.
        clearRequest(hunter);
        hunter.lastOutcome = "retained";
        hunter.addCareerEvent("Accepted retention contract: " + newSalary + "/day, " + grade.displayName());
        ctx.data.putHunterProfile(hunter);
        return hunter.name + " accepted the retention offer and will stay in the guild.";
    }

    /**
     * Returns an empty string when nothing is pending; a blank reason shows as "Personal reasons".
     */
    public static String requestSummary(SocietyHunterProfile hunter) {
        if (hunter == null || !hunter.resignationPending) return "";
        return (hunter.retirementRequested ? "RETIREMENT" : "RESIGNATION")
                + " | " + (hunter.resignationReason == null || hunter.resignationReason.isBlank() ? "Personal reasons" : hunter.resignationReason)
                + " | deadline day " + hunter.resignationDeadlineCycle;
    }

    /**
     * The actor's membership is reconciled before the current guild is read, so the permission
     * check sees an up-to-date profile. MANAGE_CONTRACTS gates both accepting and countering.
     */
    private static Context context(ServerPlayer actor, String hunterQuery) {
        if (actor == null || actor.getServer() == null) return Context.fail("Player-only action.");
        MinecraftServer server = actor.getServer();
        GuildSavedData guilds = GuildSavedData.get(server.overworld());
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        SocietyPlayerProfile actorProfile = PlayerGuildMembership.reconcile(actor, guilds, data);
        GuildData guild = PlayerGuildMembership.currentGuild(actor, guilds);
        if (guild == null || !GuildPermissionManager.can(actor, guild, actorProfile, GuildPermission.MANAGE_CONTRACTS)) {
            return Context.fail("Guild Master or Vice Guild Master permission required.");
        }
        SocietyHunterProfile hunter = findGuildHunter(guild, hunterQuery, data);
        if (hunter == null) return Context.fail("Hunter not found or ambiguous.");
        return new Context(true, "ok", guild, hunter, guilds, data);
    }

    /**
     * An exact match on the UUID text or full name returns at once. Otherwise the query must be a
     * substring of exactly one name: "ann" matching both "Anna" and "Joanne" returns null.
     */
    private static SocietyHunterProfile findGuildHunter(GuildData guild, String query, HunterSocietySavedData data) {
        if (guild == null || query == null || query.isBlank()) return null;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        SocietyHunterProfile found = null;
        int matches = 0;
        for (GuildHunter guildHunter : guild.hunters) {
            if (guildHunter == null) continue;
            SocietyHunterProfile hunter = data.getHunterProfile(guildHunter.id);
            if (hunter == null) continue;
            boolean exact = guildHunter.id.toString().equalsIgnoreCase(query)
                    || (hunter.name != null && hunter.name.equalsIgnoreCase(query));
            boolean partial = hunter.name != null && hunter.name.toLowerCase(Locale.ROOT).contains(needle);
            if (exact) return hunter;
            if (partial) {
                found = hunter;
                matches++;
            }
        }
        return matches == 1 ? found : null;
    }

    /**
     * Starts at 20, adds each shortfall below its comfort level, and subtracts tenure and high
     * loyalty. Example: salary satisfaction 45 adds 10, 20 days since a raid adds 4, 2 injuries
     * add 4, and 30 cycles of tenure subtract 2, giving 36 when the other values are at their
     * comfort levels.
     */
    private static int departurePressure(GuildData guild, SocietyHunterProfile hunter, HunterSocietySavedData data, long cycle) {
        int pressure = 20;
        pressure += Math.max(0, 65 - hunter.salarySatisfaction) / 2;
        pressure += Math.max(0, 62 - hunter.careerSatisfaction) / 2;
        pressure += Math.max(0, 52 - hunter.guildStanding) / 3;
        pressure += Math.max(0, 48 - hunter.loyalty) / 3;
        pressure += Math.min(16, Math.max(0, hunter.daysSinceRaid - 12) / 2);
        pressure += Math.min(14, hunter.totalInjuries * 2);
        if (hunter.injurySeverity != null) pressure += switch (hunter.injurySeverity) {
            case CRITICAL -> 18;
            case SEVERE -> 10;
            case MODERATE -> 5;
            default -> 0;
        };
        GuildEconomyRules.ContractHealth health = GuildEconomyRules.contractHealth(guild, data, Math.max(1L, hunter.dailySalary));
        if (health == GuildEconomyRules.ContractHealth.RISKY) pressure += 8;
        if (health == GuildEconomyRules.ContractHealth.UNSUSTAINABLE) pressure += 18;
        // A negative join cycle counts as no tenure. Each 15 cycles removes one point, at most 18.
        long tenure = hunter.joinedGuildCycle < 0L ? 0L : Math.max(0L, cycle - hunter.joinedGuildCycle);
        pressure -= Math.min(18, (int) (tenure / 15L));
        pressure -= Math.max(0, hunter.loyalty - 70) / 3;
        return clamp(pressure, 0, 100);
    }

    /**
     * Retirement needs pressure of at least 88 and an injury weight of at least 25. Five injuries
     * give weight 25, and therefore a 25 percent chance; a critical injury adds 25, and the chance
     * is capped at 70 percent.
     */
    private static boolean shouldRetire(SocietyHunterProfile hunter, int pressure, Random rng) {
        int injuryWeight = Math.min(45, hunter.totalInjuries * 5);
        // Severity is compared by constant name here rather than by a switch as in
        // departurePressure.
        if (hunter.injurySeverity != null && hunter.injurySeverity.name().equals("CRITICAL")) injuryWeight += 25;
        return pressure >= 88 && injuryWeight >= 25 && rng.nextInt(100) < Math.min(70, injuryWeight);
    }

    /**
     * The first matching condition supplies the reason, so salary complaints take priority over
     * career, raid, standing and payroll concerns.
     */
    private static String departureReason(GuildData guild, SocietyHunterProfile hunter, HunterSocietySavedData data, boolean retirement) {
        if (retirement) {
            return hunter.totalInjuries >= 4
                    ? "Repeated injuries have convinced me to retire from Hunter work."
                    : "I want to retire from Hunter work.";
        }
        if (hunter.salarySatisfaction < 45) return "My salary no longer matches my value and responsibilities.";
        if (hunter.careerSatisfaction < 45) return "I no longer see a good career future in this guild.";
        if (hunter.daysSinceRaid > 22) return "There are not enough meaningful raids or assignments for me here.";
        if (hunter.guildStanding < 40) return "I no longer feel respected or valued inside the guild.";
        if (GuildEconomyRules.contractHealth(guild, data, Math.max(1L, hunter.dailySalary)) == GuildEconomyRules.ContractHealth.UNSUSTAINABLE) {
            return "I am worried the guild cannot sustain my contract.";
        }
        return "I want to pursue a different opportunity.";
    }

    private static void processDeparture(GuildData guild, SocietyHunterProfile hunter, HunterSocietySavedData data,
            GuildSavedData guilds, boolean retirement, String outcome) {
        // The hunter is removed from teams and the roster before team lists are pruned.
        guild.removeHunterFromAllTeams(hunter.hunterId);
        guild.hunters.removeIf(gh -> gh != null && hunter.hunterId.equals(gh.id));
        guild.pruneTeamMembers();
        // A retiring hunter loses the guild link and all presence and reservation state; a
        // resigning hunter becomes a free agent through markFreeAgent instead.
        if (retirement) {
            hunter.slrGuildId = null;
            hunter.status = HunterLifeStatus.RETIRED;
            hunter.affiliationStatus = HunterAffiliationStatus.INDEPENDENT;
            hunter.presenceAnchored = false;
            hunter.presenceEntityId = null;
            hunter.presenceAmbient = false;
            hunter.presenceGroupId = null;
            hunter.presenceExpiresTick = 0L;
            hunter.clearPublicContractReservation();
            hunter.clearIndependentWorldActivity();
            hunter.formerGuildName = guild.name == null ? "Guild" : guild.name;
            hunter.lastOutcome = outcome;
            clearRequest(hunter);
            hunter.addCareerEvent("Retired from Hunter work after leaving " + hunter.formerGuildName);
        } else {
            String former = guild.name == null ? "Guild" : guild.name;
            hunter.markFreeAgent(former, data.getSimulationCycle());
            hunter.lastOutcome = outcome;
            hunter.addCareerEvent("Left " + former + " and became a free agent");
        }
        data.putHunterProfile(hunter);
        guilds.markDirty();
        data.setDirty();
    }

    /**
     * The -1 deadline matches the negative-deadline check in runDaily, so a cleared request can
     * never expire.
     */
    private static void clearRequest(SocietyHunterProfile hunter) {
        hunter.resignationPending = false;
        hunter.retirementRequested = false;
        hunter.resignationReason = "";
        hunter.resignationRequestedCycle = -1L;
        hunter.resignationDeadlineCycle = -1L;
        hunter.resignationPressure = Math.max(0, hunter.resignationPressure - 35);
    }

    /**
     * Only online players in the same guild whose profile role is OWNER or VICE_MASTER receive the
     * message.
     */
    private static void notifyLeadership(MinecraftServer server, GuildData guild, SocietyHunterProfile hunter) {
        if (server == null || guild == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            GuildSavedData guilds = GuildSavedData.get(server.overworld());
            GuildData playerGuild = guilds.getGuildForPlayer(player.getUUID());
            if (playerGuild == null || !guild.id.equals(playerGuild.id)) continue;
            HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
            SocietyPlayerProfile playerProfile = data.getOrCreatePlayerProfile(player.getUUID());
            if (playerProfile.role == PlayerGuildRole.OWNER || playerProfile.role == PlayerGuildRole.VICE_MASTER) {
                player.sendSystemMessage(Component.literal("[Hunter Society] " + hunter.name + " submitted a "
                        + (hunter.retirementRequested ? "retirement" : "resignation") + " request. Reason: " + hunter.resignationReason));
            }
        }
    }

    /**
     * Bounds satisfaction, loyalty and pressure to 0 through 100.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * When ok is false, only message is set, and every other field is null.
     */
    private record Context(boolean ok, String message, GuildData guild, SocietyHunterProfile hunter,
            GuildSavedData guildSavedData, HunterSocietySavedData data) {
        static Context fail(String message) {
            return new Context(false, message, null, null, null, null);
        }
    }
}
