/*
 * Maintains the pool of independent hunters stored in the society save data. ensureBatch tops
 * living independents up toward a fixed target, seeding each new hunter's rolls from the world
 * seed and its position in the count, so those rolls repeat for a given world and population size.
 * advanceDay runs daily upkeep: it expires contract reservations, ticks injuries down toward
 * recovery and gives idle hunters a seeded 10% chance to train. count and available are read-only
 * tallies. Both mutating methods mark the save data dirty only when they counted a change.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;

import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.HunterRecruitManager;

public final class IndependentHunterPopulation {
    /**
     * Compared only against living independents, so deaths and retirements open slots for ensure
     * to refill.
     */
    public static final int TARGET_INDEPENDENT_HUNTERS = 420;

    private IndependentHunterPopulation() {}

    /**
     * created is the number added in this call, and total is the living independent count
     * afterwards. available counts every profile free for a public contract, not only
     * independents.
     */
    public record PopulationReport(int created, int total, int available) {}
    public record DailyReport(int recovered, int trained, int expiredReservations) {}

    /**
     * Fills the whole shortfall in one call. ensureBatch with a small cap limits how many hunters
     * each call creates.
     */
    public static PopulationReport ensure(ServerLevel overworld, HunterSocietySavedData societyData) {
        return ensureBatch(overworld, societyData, Integer.MAX_VALUE);
    }

    public static PopulationReport ensureBatch(ServerLevel overworld, HunterSocietySavedData societyData,
                                               int maxCreate) {
        if (overworld == null || societyData == null) return new PopulationReport(0, 0, 0);
        int current = count(societyData);
        // For example, 400 living independents and a maxCreate of 8 give min(20, 8) = 8. A
        // negative cap counts as 0 and returns without creating anything.
        int missing = Math.max(0, TARGET_INDEPENDENT_HUNTERS - current);
        missing = Math.min(missing, Math.max(0, maxCreate));
        if (missing <= 0) return new PopulationReport(0, current, available(societyData, overworld.getGameTime()));

        long worldSeed = overworld.getSeed();
        long cycle = societyData.getSimulationCycle();
        // The snapshot carries the country, rank and class distribution. Each new profile is
        // recorded into it, so later rolls in the same loop see the hunters just created.
        HunterPopulationRules.PopulationSnapshot snapshot = HunterPopulationRules.snapshot(societyData);
        int created = 0;
        Set<String> usedNames = HunterNameGenerator.usedNames(societyData);
        for (int index = 0; index < missing; index++) {
            // The seed mixes the world seed with the one-based slot current + index + 1. The same
            // slot in the same world therefore rolls the same sequence, whichever call fills it.
            long seed = worldSeed ^ 0x494e444550454e44L
                    ^ Long.rotateLeft((current + index + 1) * -7046029254386353131L, 17);
            Random random = new Random(seed);
            String country = HunterNameGenerator.rollCountry(random);
            String rank = HunterPopulationRules.rollIndependentRank(snapshot, country, random);
            GuildHunter generated = HunterRecruitManager.generate(sourceGuildLevel(rank));
            // A failed generation is skipped without a retry. created can then be smaller than
            // missing, and the shortfall is left for a later call.
            if (generated == null || generated.id == null) continue;
            generated.rank = rank;
            // S-rank hunters have their class rerolled from the snapshot, while other ranks keep
            // the class the generator chose.
            if ("S".equalsIgnoreCase(rank)) {
                generated.hunterClass = HunterPopulationRules.rollClassForSRank(snapshot, random);
            }
            HunterNameGenerator.GeneratedIdentity identity =
                    HunterNameGenerator.generateUnique(random, country, usedNames);
            generated.name = identity.name();

            SocietyHunterProfile profile = createProfile(generated, rank, identity.country(), random, cycle);
            societyData.putHunterProfile(profile);
            snapshot.record(profile.country, profile.rank, profile.hunterClass);
            created++;
        }
        // The data is marked dirty only if at least one profile was stored.
        if (created > 0) societyData.setDirty();
        return new PopulationReport(created, current + created, available(societyData, overworld.getGameTime()));
    }

    /**
     * Advances every independent hunter by one day and returns counts of recoveries, training
     * sessions and cleared reservations.
     */
    public static DailyReport advanceDay(HunterSocietySavedData societyData, long worldSeed,
                                         long cycle, long now) {
        if (societyData == null) return new DailyReport(0, 0, 0);
        int recovered = 0;
        int trained = 0;
        int expiredReservations = 0;
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile == null || profile.affiliationStatus != HunterAffiliationStatus.INDEPENDENT) continue;
            // Dead or retired independents only lose a leftover reservation, which counts as
            // expired. Nothing else about them changes.
            if (profile.status == HunterLifeStatus.DEAD || profile.status == HunterLifeStatus.RETIRED) {
                if (profile.publicContractOwnerId != null || profile.publicContractGateId != null) {
                    profile.clearPublicContractReservation();
                    expiredReservations++;
                }
                continue;
            }
            // A living hunter loses its reservation once the reservation is no longer active at
            // now.
            if (profile.publicContractOwnerId != null && !profile.hasActivePublicContractReservation(now)) {
                profile.clearPublicContractReservation();
                expiredReservations++;
            }
            // daysSinceRaid grows for every living independent, whether injured or not.
            profile.daysSinceRaid++;
            // An injured hunter spends the day healing and cannot train. When the count reaches 0,
            // the hunter recovers and keeps a RETURNING state. Otherwise the profile is normalized
            // and its power recalculated.
            if (profile.injuryDaysRemaining > 0) {
                profile.injuryDaysRemaining--;
                if (profile.injuryDaysRemaining <= 0) {
                    HunterStateManager.recoverPreservingReturn(profile, cycle, "independent_recovered",
                            "Day " + cycle + ": medically cleared while independent");
                    recovered++;
                } else {
                    HunterStateManager.normalize(profile);
                    HunterProgressionRules.recalculatePower(profile);
                }
                continue;
            } else if (profile.status == HunterLifeStatus.INJURED) {
                HunterStateManager.recoverPreservingReturn(profile, cycle, "independent_recovered",
                        "Day " + cycle + ": medical state reconciled while independent");
                recovered++;
            }

            if (profile.isAvailable() && !profile.hasActivePublicContractReservation(now)) {
                // The seed combines the world seed, the hunter id and the cycle, so a hunter's
                // roll for a given day is repeatable.
                long seed = worldSeed ^ profile.hunterId.getMostSignificantBits()
                        ^ Long.rotateLeft(profile.hunterId.getLeastSignificantBits(), 11)
                        ^ cycle * -3335678366873096957L;
                Random random = new Random(seed);
                // Roughly one in ten eligible hunters trains on a given day.
                if (random.nextDouble() < 0.10) {
                    profile.operationalState = HunterOperationalState.TRAINING;
                    profile.trainingSessions++;
                    profile.lastOutcome = "independent_training";
                    // The tier is the rank score plus one, with a minimum of 1. For example, a
                    // score of 2 trains at tier 3.
                    int tier = Math.max(1, HunterProgressionRules.rankScore(profile.rank) + 1);
                    HunterProgressionRules.awardXp(profile,
                            HunterProgressionRules.trainingXp(tier, random));
                    // TRAINING lasts only for the XP award, and the hunter is released within the
                    // same call unless injured.
                    profile.releaseToIdleIfNotInjured();
                    trained++;
                }
            }
        }
        // Marked dirty only when one of the three counters moved.
        if (recovered > 0 || trained > 0 || expiredReservations > 0) {
            societyData.setDirty();
        }
        return new DailyReport(recovered, trained, expiredReservations);
    }

    /**
     * Counts living independents, excluding DEAD and RETIRED but including the injured.
     */
    public static int count(HunterSocietySavedData societyData) {
        if (societyData == null) return 0;
        int count = 0;
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile != null && profile.affiliationStatus == HunterAffiliationStatus.INDEPENDENT
                    && profile.status != HunterLifeStatus.DEAD
                    && profile.status != HunterLifeStatus.RETIRED) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts across all profiles regardless of affiliation, using each profile's own
     * public-contract check at now.
     */
    public static int available(HunterSocietySavedData societyData, long now) {
        if (societyData == null) return 0;
        int count = 0;
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile != null && profile.isAvailableForPublicContract(now)) count++;
        }
        return count;
    }

    /**
     * All stats draw from the shared seeded random in a fixed order. Reordering the rolls changes
     * every value that follows.
     */
    private static SocietyHunterProfile createProfile(GuildHunter hunter, String rank, String country,
                                                      Random random, long cycle) {
        SocietyHunterProfile profile = new SocietyHunterProfile(hunter.id, null,
                safe(hunter.name), safeRank(rank), safeClass(hunter.hunterClass));
        profile.markIndependent();
        profile.country = country == null || country.isBlank() ? "Korea" : country;
        // The ranges are potential 42..96, ambition 35..95, loyalty 35..80, salary satisfaction
        // 65..95 and reputation 42..68.
        profile.potential = 42 + random.nextInt(55);
        profile.level = HunterProgressionRules.rollInitialLevel(profile.rank, random);
        profile.ambition = 35 + random.nextInt(61);
        profile.loyalty = 35 + random.nextInt(46);
        profile.salarySatisfaction = 65 + random.nextInt(31);
        profile.publicReputation = 42 + random.nextInt(27);
        profile.createdCycle = cycle;
        profile.lastOutcome = "independent_registered";
        long maximum = HunterProgressionRules.xpForNextLevel(profile.level);
        // Starting XP is random and below a quarter of the next level's requirement. For example,
        // a requirement of 1000 gives 0..249, and a requirement of 1 or less gives 0.
        profile.xp = maximum <= 1L ? 0L : random.nextLong(Math.max(1L, maximum / 4L));
        HunterProgressionRules.recalculatePower(profile);
        return profile;
    }

    /**
     * Maps rank scores 2 to 6 to generator levels 3, 5, 7, 9 and 10, and any other score to 1.
     */
    private static int sourceGuildLevel(String rank) {
        return switch (HunterProgressionRules.rankScore(rank)) {
            case 2 -> 3;
            case 3 -> 5;
            case 4 -> 7;
            case 5 -> 9;
            case 6 -> 10;
            default -> 1;
        };
    }

    private static String safe(String value) {
        return value == null || value.isBlank() ? "Independent Hunter" : value.trim();
    }

    /**
     * Only S, A, B, C and D survive, in any case. Null, blank or unknown ranks become E.
     */
    private static String safeRank(String value) {
        String upper = value == null ? "E" : value.trim().toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "S", "A", "B", "C", "D" -> upper;
            default -> "E";
        };
    }

    private static String safeClass(String value) {
        return value == null || value.isBlank() ? "Fighter" : value.trim();
    }
}
