/*
 * Upgrades saved hunter-society data one schema version at a time, working on both the guild
 * rosters in GuildSavedData and the hunter profiles in HunterSocietySavedData. Each public migrate
 * method returns a report with ran=false when an argument is null or the stored data version
 * already reaches its number, so calling it again has no effect. Otherwise it changes ranks,
 * classes or operational states in both stores, stamps the new version, marks the data dirty and
 * reports its counts. The rank and class passes share one PopulationSnapshot and update it after
 * every change, so each quota check sees the changes made before it.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.combat.HunterSkillLibrary;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Migre les sauvegardes existantes : réduction des S PNJ excédentaires,
 * initialisation de l'état opérationnel explicite et rééquilibrage des rangs et classes.
 */
public final class HunterPopulationMigration {
    private HunterPopulationMigration() {
    }

    /**
     * Runs only on data below version 12: it first sets operational states from legacy roster
     * statuses, then demotes the S hunters of NPC guilds that are over the world quota.
     */
    public static MigrationReport migrateV012(ServerLevel overworld, GuildSavedData slrData, HunterSocietySavedData societyData) {
        if (overworld == null || slrData == null || societyData == null) {
            return new MigrationReport(false, 0, 0, 0);
        }
        if (societyData.getDataVersion() >= 12) {
            return new MigrationReport(false, 0, 0, 0);
        }

        int operationalMigrated = migrateOperationalStates(slrData, societyData);
        int demoted = normalizeNpcSRanks(slrData, societyData);
        // The version is known to be below 12 here, so this always stores 12.
        societyData.setDataVersion(Math.max(12, societyData.getDataVersion()));
        societyData.setDirty();
        // The roster store is marked dirty when either pass changed something, and the society
        // store is always marked dirty because its version changed.
        if (demoted > 0 || operationalMigrated > 0) {
            slrData.markDirty();
        }
        // Counted after the demotions, so the report gives the S population that remains.
        int remainingS = HunterPopulationRules.countSocietyRank(societyData, "S");
        return new MigrationReport(true, demoted, operationalMigrated, remainingS);
    }

    /**
     * Remet la population de S PNJ à l'échelle canonique pour les données
     * antérieures à la version 13 ; les S excédentaires non protégés repassent A.
     */
    public static MigrationReport migrateV0121CanonicalScarcity(ServerLevel overworld,
                                                                 GuildSavedData slrData,
                                                                 HunterSocietySavedData societyData) {
        if (overworld == null || slrData == null || societyData == null) {
            return new MigrationReport(false, 0, 0, 0);
        }
        // Unlike the v012 step, a skipped run still reports the current S count.
        if (societyData.getDataVersion() >= 13) {
            return new MigrationReport(false, 0, 0,
                    HunterPopulationRules.countSocietyRank(societyData, "S"));
        }

        // Repeats the v012 quota pass with the same ordering and protections, then stamps version
        // 13 directly.
        int demoted = normalizeNpcSRanks(slrData, societyData);
        societyData.setDataVersion(13);
        societyData.setDirty();
        if (demoted > 0) {
            slrData.markDirty();
        }
        return new MigrationReport(true, demoted, 0,
                HunterPopulationRules.countSocietyRank(societyData, "S"));
    }

    /**
     * Promeut progressivement les chasseurs hérités vers la cible de chaque rang,
     * en préférant le potentiel, le niveau et la réputation publique ; la promotion
     * vers S tient compte des quotas nationaux.
     */
    public static WorldRankMigrationReport migrateV038WorldRankDistribution(ServerLevel overworld,
                                                                             GuildSavedData slrData,
                                                                             HunterSocietySavedData societyData) {
        if (overworld == null || slrData == null || societyData == null) {
            return new WorldRankMigrationReport(false, 0, 0, 0, 0, 0);
        }
        if (societyData.getDataVersion() >= 38) {
            HunterPopulationRules.snapshot(societyData);
            return new WorldRankMigrationReport(false, 0, 0, 0, 0, 0);
        }

        // Les membres des guildes joueurs ne sont jamais promus par la migration.
        HunterPopulationRules.PopulationSnapshot population = HunterPopulationRules.snapshot(societyData);
        Map<UUID, GuildHunter> guildHunters = new HashMap<>();
        Set<UUID> protectedPlayerGuildHunters = new HashSet<>();
        for (GuildData guild : slrData.allGuilds()) {
            // A guild counts as NPC-managed exactly when the society data holds a guild profile
            // for its id, and every other guild is treated as a player guild.
            boolean managedNpcGuild = societyData.getProfile(guild.id) != null;
            for (GuildHunter hunter : guild.hunters) {
                if (hunter == null || hunter.id == null) {
                    continue;
                }
                // Maps ids to roster entries, so that a rank change on a profile can be copied
                // onto the matching roster hunter.
                guildHunters.put(hunter.id, hunter);
                if (!managedNpcGuild) {
                    protectedPlayerGuildHunters.add(hunter.id);
                }
            }
        }

        // Ranks are filled from the top down. The A-to-S pass removes hunters from A before the
        // B-to-A deficit is measured, and the same holds for each pass below. Only the S pass
        // checks national quotas.
        int promotedS = promoteTowardTarget(societyData, population, guildHunters,
                protectedPlayerGuildHunters, "A", "S", true);
        int promotedA = promoteTowardTarget(societyData, population, guildHunters,
                protectedPlayerGuildHunters, "B", "A", false);
        int promotedB = promoteTowardTarget(societyData, population, guildHunters,
                protectedPlayerGuildHunters, "C", "B", false);
        int promotedC = promoteTowardTarget(societyData, population, guildHunters,
                protectedPlayerGuildHunters, "D", "C", false);
        int promotedD = promoteTowardTarget(societyData, population, guildHunters,
                protectedPlayerGuildHunters, "E", "D", false);
        int totalPromoted = promotedS + promotedA + promotedB + promotedC + promotedD;

        // The version is stamped even when no one was promoted.
        societyData.setDataVersion(38);
        societyData.setDirty();
        if (totalPromoted > 0) {
            slrData.markDirty();
        }
        return new WorldRankMigrationReport(true, promotedD, promotedC, promotedB, promotedA, promotedS);
    }

    /**
     * Rééquilibre les classes des S PNJ vers les quotas par classe. Les personnages
     * canoniques et nationaux ainsi que les membres des guildes joueurs sont
     * préservés ; les profils reclassés voient leur équipement, leur profil de
     * combat et leur apparence réinitialisés.
     */
    public static SRankClassMigrationReport migrateV039SRankClassBalance(ServerLevel overworld,
                                                                         GuildSavedData slrData,
                                                                         HunterSocietySavedData societyData) {
        if (overworld == null || slrData == null || societyData == null) {
            return new SRankClassMigrationReport(false, 0, 0, 0);
        }
        if (societyData.getDataVersion() >= 39) {
            HunterPopulationRules.PopulationSnapshot existing = HunterPopulationRules.snapshot(societyData);
            // A skipped run still reports the current S total and the current Assassin S count.
            return new SRankClassMigrationReport(false, 0, existing.countRank("S"),
                    existing.sRankClassCount("Assassin"));
        }

        HunterPopulationRules.PopulationSnapshot population = HunterPopulationRules.snapshot(societyData);
        Map<UUID, GuildHunter> guildHunters = new HashMap<>();
        Set<UUID> protectedPlayerGuildHunters = new HashSet<>();
        for (GuildData guild : slrData.allGuilds()) {
            boolean managedNpcGuild = societyData.getProfile(guild.id) != null;
            for (GuildHunter hunter : guild.hunters) {
                if (hunter == null || hunter.id == null) continue;
                guildHunters.put(hunter.id, hunter);
                if (!managedNpcGuild) protectedPlayerGuildHunters.add(hunter.id);
            }
        }

        // Only living S hunters that are not canonical, not national-level and not in a player
        // guild may be reclassed, which are the same exclusions used for promotion.
        List<SocietyHunterProfile> eligible = new ArrayList<>();
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile == null || profile.hunterId == null || profile.status == HunterLifeStatus.DEAD) continue;
            if (!"S".equalsIgnoreCase(profile.rank)) continue;
            if (profile.canonical || profile.nationalLevel) continue;
            if (protectedPlayerGuildHunters.contains(profile.hunterId)) continue;
            eligible.add(profile);
        }
        // Sorted weakest first: by power ascending, then by public reputation, then by id text for
        // a fixed order. Negative values are clamped to 0, so they tie with 0.
        eligible.sort((left, right) -> {
            int compare = Long.compare(Math.max(0L, left.power), Math.max(0L, right.power));
            if (compare != 0) return compare;
            compare = Integer.compare(Math.max(0, left.publicReputation), Math.max(0, right.publicReputation));
            if (compare != 0) return compare;
            return left.hunterId.toString().compareTo(right.hunterId.toString());
        });

        // Reclassing never changes the S total, so the class targets stay fixed for the whole
        // loop.
        int totalS = population.countRank("S");
        int changed = 0;
        Set<UUID> rewritten = new HashSet<>();
        // Each pass reclasses one hunter that has not been reclassed yet and adds it to rewritten.
        // Because mostSurplusClass needs such a hunter to remain, the loop runs at most
        // eligible.size() times.
        while (true) {
            String surplusClass = mostSurplusClass(population, totalS, eligible, rewritten);
            String neededClass = mostDeficientClass(population, totalS);
            if (surplusClass == null || neededClass == null || surplusClass.equalsIgnoreCase(neededClass)) {
                break;
            }
            SocietyHunterProfile candidate = null;
            // The list is sorted weakest first, so the weakest remaining hunter of the surplus
            // class is the one reclassed.
            for (SocietyHunterProfile profile : eligible) {
                if (rewritten.contains(profile.hunterId)) continue;
                if (!HunterPopulationRules.normalizeHunterClass(profile.hunterClass).equalsIgnoreCase(surplusClass)) continue;
                candidate = profile;
                break;
            }
            if (candidate == null) break;

            String previousClass = HunterPopulationRules.normalizeHunterClass(candidate.hunterClass);
            candidate.hunterClass = neededClass;
            candidate.lastOutcome = "s_rank_class_balance_v039";
            // Clears the weapon, combat and appearance fields and their assigned flags, then
            // rebuilds the combat profile and loadout for the new class. Power is recalculated and
            // the economics are refreshed after that.
            resetClassDependentProfile(candidate);
            HunterSkillLibrary.ensureCombatProfile(candidate);
            HunterEquipmentManager.ensureLoadout(candidate);
            HunterProgressionRules.recalculatePower(candidate);
            GuildEconomyRules.refreshHunterEconomics(candidate);
            GuildHunter rosterHunter = guildHunters.get(candidate.hunterId);
            if (rosterHunter != null) rosterHunter.hunterClass = neededClass;
            // Moves one count between classes in the shared snapshot, so the next surplus and
            // deficit choice sees this change.
            population.moveSRankClass(previousClass, neededClass);
            rewritten.add(candidate.hunterId);
            changed++;
        }

        societyData.setDataVersion(39);
        societyData.setDirty();
        if (changed > 0) slrData.markDirty();
        return new SRankClassMigrationReport(true, changed, population.countRank("S"),
                population.sRankClassCount("Assassin"));
    }

    /**
     * Picks the class with the largest positive surplus over its S target that still has an
     * eligible hunter not yet reclassed, and returns null if there is none. Ties go to the earlier
     * class in the array. For example, Fighter 5/3 and Mage 4/2 both have a surplus of 2, so
     * Fighter wins. A class whose surplus hunters are all protected or already reclassed is
     * skipped, which lets a smaller surplus win.
     */
    private static String mostSurplusClass(HunterPopulationRules.PopulationSnapshot population, int totalS,
                                           List<SocietyHunterProfile> eligible, Set<UUID> rewritten) {
        String[] classes = {"Fighter", "Tanker", "Assassin", "Mage", "Ranger", "Healer"};
        String best = null;
        int bestSurplus = 0;
        for (String hunterClass : classes) {
            int current = population.sRankClassCount(hunterClass);
            int target = HunterPopulationRules.targetSRankClassCount(totalS, hunterClass);
            int surplus = current - target;
            // bestSurplus starts at 0, so classes at or below their target are skipped.
            if (surplus <= bestSurplus) continue;
            boolean hasEditableHunter = false;
            for (SocietyHunterProfile profile : eligible) {
                if (!rewritten.contains(profile.hunterId)
                        && HunterPopulationRules.normalizeHunterClass(profile.hunterClass).equalsIgnoreCase(hunterClass)) {
                    hasEditableHunter = true;
                    break;
                }
            }
            if (hasEditableHunter) {
                bestSurplus = surplus;
                best = hunterClass;
            }
        }
        return best;
    }

    /**
     * Returns the class furthest below its S target, or null when no class is below target. Only a
     * strictly larger deficit replaces the current pick, so an earlier class wins a tie: a Mage
     * deficit of 1 beats an Assassin deficit of 1.
     */
    private static String mostDeficientClass(HunterPopulationRules.PopulationSnapshot population, int totalS) {
        // L'Assassin est placé en dernier : à déficit égal, les autres classes passent avant.
        String[] classes = {"Fighter", "Tanker", "Mage", "Ranger", "Healer", "Assassin"};
        String best = null;
        int bestDeficit = 0;
        for (String hunterClass : classes) {
            int current = population.sRankClassCount(hunterClass);
            int target = HunterPopulationRules.targetSRankClassCount(totalS, hunterClass);
            int deficit = target - current;
            if (deficit > bestDeficit) {
                bestDeficit = deficit;
                best = hunterClass;
            }
        }
        return best;
    }

    /**
     * Clears every class-dependent field and resets the assigned flags to false.
     */
    private static void resetClassDependentProfile(SocietyHunterProfile profile) {
        profile.weaponLoadoutAssigned = false;
        profile.weaponStyle = "";
        profile.mainWeaponId = "";
        profile.offWeaponId = "";
        profile.equipmentTier = 0;
        profile.equipmentQuality = 0;
        profile.equipmentPowerBonus = 0L;
        profile.combatProfileAssigned = false;
        profile.combatPersonality = "";
        profile.combatStrategy = "";
        profile.combatSkillLoadout = "";
        profile.mageSpecialization = "";
        profile.appearanceProfileAssigned = false;
        profile.appearancePresentation = "";
        profile.appearanceStyle = "";
        profile.appearanceVariant = 0;
    }

    /**
     * The target and deficit are computed once at the start. Each round scans all profiles for the
     * highest-scoring eligible hunter, and the loop stops early when none is left, so it can
     * promote fewer hunters than the deficit.
     */
    private static int promoteTowardTarget(HunterSocietySavedData societyData,
                                            HunterPopulationRules.PopulationSnapshot population,
                                            Map<UUID, GuildHunter> guildHunters,
                                            Set<UUID> protectedPlayerGuildHunters,
                                            String fromRank,
                                            String toRank,
                                            boolean countryAwareS) {
        int target = HunterPopulationRules.targetForRank(population, toRank);
        // A rank already at or over its target gets no promotions, and this pass never demotes
        // anyone.
        int deficit = Math.max(0, target - population.countRank(toRank));
        int promoted = 0;

        while (deficit > 0) {
            SocietyHunterProfile best = null;
            long bestScore = Long.MIN_VALUE;
            for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
                if (!eligibleLegacyPromotion(profile, protectedPlayerGuildHunters, fromRank)) continue;
                // canGenerateSRank is checked again in every round against the updated snapshot,
                // so a country can reach its quota partway through the loop.
                if (countryAwareS
                        && !HunterPopulationRules.canGenerateSRank(population, profile.country)) {
                    continue;
                }
                long score = promotionScore(profile);
                // Only a strictly higher score replaces the current best, so the first profile
                // found in allHunterProfiles wins a tie.
                if (score > bestScore) {
                    best = profile;
                    bestScore = score;
                }
            }
            if (best == null) break;

            best.rank = toRank;
            // The level is raised to the new rank's minimum but never lowered.
            best.level = Math.max(best.level, HunterProgressionRules.naturalMinLevel(toRank));
            // Awakening power and the power ceiling are zeroed before recalculatePower runs for
            // the new rank.
            best.awakeningPower = 0L;
            best.powerCeiling = 0L;
            best.lastOutcome = "world_rank_distribution_v038";
            HunterProgressionRules.recalculatePower(best);
            GuildEconomyRules.refreshHunterEconomics(best);

            // A profile with no roster entry is updated in the society data only.
            GuildHunter guildHunter = guildHunters.get(best.hunterId);
            if (guildHunter != null) {
                guildHunter.rank = toRank;
            }
            // Keeps the snapshot's counts by country, rank and class in step, for the next round
            // and for the passes after this one.
            population.moveRank(best.country, fromRank, toRank, best.hunterClass);
            promoted++;
            deficit--;
        }
        return promoted;
    }

    /**
     * Accepts only living, non-canonical, non-national profiles that are outside player guilds and
     * hold exactly fromRank, compared without regard to case.
     */
    private static boolean eligibleLegacyPromotion(SocietyHunterProfile profile,
                                                    Set<UUID> protectedPlayerGuildHunters,
                                                    String fromRank) {
        if (profile == null || profile.hunterId == null) return false;
        if (profile.status == HunterLifeStatus.DEAD) return false;
        if (profile.canonical || profile.nationalLevel) return false;
        if (protectedPlayerGuildHunters.contains(profile.hunterId)) return false;
        return fromRank.equalsIgnoreCase(profile.rank);
    }

    /**
     * Potential is clamped to 0–100 and weighted by 100,000, level by 10,000 with no upper bound,
     * reputation clamped to 0–100 by 2,000, and power is clamped to 0–9,999,999. For example,
     * potential 80, level 40, reputation 50 and power 1,234,567 give 8,000,000 + 400,000 + 100,000
     * + 1,234,567 = 9,734,567.
     */
    private static long promotionScore(SocietyHunterProfile profile) {
        long score = 0L;
        score += Math.max(0, Math.min(100, profile.potential)) * 100_000L;
        score += Math.max(1, profile.level) * 10_000L;
        score += Math.max(0, Math.min(100, profile.publicReputation)) * 2_000L;
        score += Math.min(9_999_999L, Math.max(0L, profile.power));
        return score;
    }

    /**
     * For every roster hunter that has a profile, an injury takes priority and gives RECOVERING.
     * Otherwise a legacy status of "mining" gives MINING, "deployed" or "hs_deployed" gives
     * RAIDING, and anything else, including null, gives IDLE. Only profiles whose state actually
     * changes are counted.
     */
    private static int migrateOperationalStates(GuildSavedData slrData, HunterSocietySavedData societyData) {
        int changed = 0;
        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) {
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                if (profile == null) continue;
                HunterOperationalState wanted = HunterOperationalState.IDLE;
                if (profile.injuryDaysRemaining > 0) {
                    wanted = HunterOperationalState.RECOVERING;
                } else {
                    String legacy = hunter.status == null ? "" : hunter.status.trim();
                    if ("mining".equalsIgnoreCase(legacy)) wanted = HunterOperationalState.MINING;
                    else if ("deployed".equalsIgnoreCase(legacy) || "hs_deployed".equalsIgnoreCase(legacy)) {
                        wanted = HunterOperationalState.RAIDING;
                    }
                }
                if (profile.operationalState != wanted) {
                    profile.operationalState = wanted;
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * The S hunters on NPC-guild rosters compete for the world S target minus the S hunters held
     * elsewhere. The ones ranked after the kept slots drop to A unless they are protected. For
     * example, a target of 10 with 3 external S leaves 7 slots, so with 9 candidates the last 2 in
     * sort order are demoted.
     */
    private static int normalizeNpcSRanks(GuildSavedData slrData, HunterSocietySavedData societyData) {
        List<SRankCandidate> candidates = new ArrayList<>();
        Set<UUID> externalSRankIds = new HashSet<>();
        for (GuildData guild : slrData.allGuilds()) {
            SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
            if (guildProfile == null) {
                // Les joueurs ne sont pas une population PNJ gérée par le quota. Leurs S
                // occupent quand même leur slot mondial.
                for (GuildHunter hunter : guild.hunters) {
                    if (hunter != null && "S".equalsIgnoreCase(hunter.rank)) {
                        externalSRankIds.add(hunter.id);
                    }
                }
                continue;
            }
            for (GuildHunter hunter : guild.hunters) {
                if (hunter == null || !"S".equalsIgnoreCase(hunter.rank)) continue;
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                // A guild master is found by matching the hunter's name to the guild owner's name
                // without regard to case.
                boolean guildMaster = hunter.name != null && guild.ownerName != null && hunter.name.equalsIgnoreCase(guild.ownerName);
                boolean protectedOfficialMaster = guildProfile.officialGuild && guildMaster;
                boolean protectedCanonical = profile != null && profile.canonical;
                // A hunter with no profile counts as power 0 and level 1, so it sorts after the
                // profiled hunters.
                long power = profile == null ? 0L : profile.power;
                int level = profile == null ? 1 : profile.level;
                boolean protectedCandidate = protectedOfficialMaster || protectedCanonical;
                // The record's protectedOfficialMaster slot receives protectedCandidate. Canonical
                // hunters are therefore sorted first and skipped by the demotion loop, just like
                // official guild masters.
                candidates.add(new SRankCandidate(guild, hunter, profile, protectedCandidate, guildMaster, power, level));
            }
        }

        Set<UUID> managedSRankIds = new HashSet<>();
        for (SRankCandidate candidate : candidates) {
            managedSRankIds.add(candidate.hunter().id);
        }
        // An S-ranked profile that is not among the NPC roster candidates still takes a world
        // slot. The set removes the duplicates that player-guild hunters would create.
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (profile == null || !"S".equalsIgnoreCase(profile.rank)) continue;
            if (!managedSRankIds.contains(profile.hunterId)) externalSRankIds.add(profile.hunterId);
        }
        candidates.sort((left, right) -> {
            // Order: protected first, then guild masters, then higher power, then higher level,
            // then id text.
            int compare = Boolean.compare(right.protectedOfficialMaster(), left.protectedOfficialMaster());
            if (compare != 0) return compare;
            compare = Boolean.compare(right.guildMaster(), left.guildMaster());
            if (compare != 0) return compare;
            compare = Long.compare(right.power(), left.power());
            if (compare != 0) return compare;
            compare = Integer.compare(right.level(), left.level());
            if (compare != 0) return compare;
            return left.hunter().id.toString().compareTo(right.hunter().id.toString());
        });

        HunterPopulationRules.PopulationSnapshot population = HunterPopulationRules.snapshot(societyData);
        int worldTarget = HunterPopulationRules.worldSRankTarget(population);
        // Clamped at 0, so if external S hunters already fill the target, every unprotected
        // candidate is demoted.
        int managedSlots = Math.max(0, worldTarget - externalSRankIds.size());
        int keep = Math.min(managedSlots, candidates.size());
        int demoted = 0;

        for (int i = keep; i < candidates.size(); i++) {
            SRankCandidate candidate = candidates.get(i);
            // A protected hunter beyond the kept slots stays S, so the S total can end up above
            // the target.
            if (candidate.protectedOfficialMaster()) continue;
            candidate.hunter().rank = "A";
            SocietyHunterProfile profile = candidate.profile();
            if (profile != null) {
                profile.rank = "A";
                // Clamps the level into A's natural range, and the XP is then held below the
                // next-level threshold. For example, a threshold of 5,000 and XP of 7,200 give
                // 4,999.
                profile.level = Math.max(HunterProgressionRules.naturalMinLevel("A"),
                        Math.min(profile.level, HunterProgressionRules.naturalMaxLevel("A")));
                long threshold = HunterProgressionRules.xpForNextLevel(profile.level);
                profile.xp = Math.max(0L, Math.min(profile.xp, Math.max(0L, threshold - 1L)));
                profile.lastOutcome = "rank_normalized_v012";
                profile.awakeningPower = 0L;
                profile.powerCeiling = 0L;
                HunterProgressionRules.recalculatePower(profile);
            }
            demoted++;
        }
        return demoted;
    }


    /**
     * One NPC S hunter with its guild, roster entry, optional profile and the sort keys captured
     * when it was collected.
     */
    private record SRankCandidate(GuildData guild,
                                  GuildHunter hunter,
                                  SocietyHunterProfile profile,
                                  boolean protectedOfficialMaster,
                                  boolean guildMaster,
                                  long power,
                                  int level) {
    }

    /**
     * Counts per target rank, and all of them are zero when the migration was skipped.
     */
    public record WorldRankMigrationReport(boolean ran,
                                           int promotedD,
                                           int promotedC,
                                           int promotedB,
                                           int promotedA,
                                           int promotedS) {
        /**
         * Gives the same sum that migrateV038 uses to decide whether the roster data is marked
         * dirty.
         */
        public int totalPromoted() {
            return promotedD + promotedC + promotedB + promotedA + promotedS;
        }
    }

    /**
     * The totals come from the snapshot after reclassing, or from a fresh snapshot when the step
     * was skipped.
     */
    public record SRankClassMigrationReport(boolean ran,
                                            int reclassified,
                                            int totalSRanks,
                                            int assassinSRanks) {
    }

    /**
     * Reports zero demotions and state changes whenever the step did not run.
     */
    public record MigrationReport(boolean ran,
                                  int sRanksDemoted,
                                  int operationalStatesMigrated,
                                  int remainingSRanks) {
    }
}
