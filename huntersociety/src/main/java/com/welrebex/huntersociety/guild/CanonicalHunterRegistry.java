/*
 * Seeds a fixed list of canonical hunter definitions into two stores, the guild rosters in
 * GuildSavedData and the hunter profiles in HunterSocietySavedData, and refreshes them on each
 * call. For each definition, ensureCanonicalHunters resolves the managed guild through the society
 * guild profile's definitionId. It then finds any existing canonical profile by name or by stable
 * id. A dead profile only gets purged from the roster. Otherwise the hunter is rostered, freeing a
 * slot at 50 by releasing the weakest eligible procedural hunter if needed. The profile is then
 * created or updated. Identity fields are rewritten every time, while stats are seeded only on the
 * first canonical pass, so later progression survives.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Registers the canonical national-level, external and Korean guild hunters and keeps their profiles in sync.
 */
public final class CanonicalHunterRegistry {
    /**
     * Prefix for stableUuid. Changing it changes every derived canonical id, and existing saved
     * profiles would no longer match by id.
     */
    private static final String ID_NAMESPACE = "hunter_society:canonical_hunter/";

    /**
     * Processed in list order. Managed entries name a society guild definitionId, while the others
     * carry a display guild name with no roster.
     */
    private static final java.util.List<CanonicalHunterDefinition> DEFINITIONS = java.util.List.of(
            nation("thomas_andre", "Thomas Andre", "S", "Tanker", "USA", "Scavenger Guild", 1, 100, 52_500L, 100),
            nation("liu_zhigang", "Liu Zhigang", "S", "Fighter", "China", "Chinese Hunters Association", 2, 99, 49_500L, 100),
            nation("christopher_reed", "Christopher Reed", "S", "Fighter", "USA", "Independent", 3, 97, 46_500L, 99),
            nation("siddharth_bachchan", "Siddharth Bachchan", "S", "Fighter", "India", "Asura Guild", 4, 96, 44_000L, 99),
            nation("antoine_martinez", "Antoine Martinez", "S", "Healer", "France", "Federal Bureau of Hunters", 5, 95, 41_500L, 98),

            external("jonas", "Jonas", "S", "Fighter", "Brazil", "Independent", 6, 94, 20_500L, 98),
            external("lennart_niermann", "Lennart Niermann", "S", "Fighter", "Germany", "Richter Guild", 12, 91, 15_500L, 94),
            external("jay_mills", "Jay Mills", "S", "Tanker", "Canada", "Canadian Hunters Association", 17, 88, 12_800L, 91),

            managed("choi_jong_in", "Choi Jong-In", "S", "Mage", "Korea", "hunters", 0, 87, 9_300L, 93),
            managed("cha_hae_in", "Cha Hae-In", "S", "Fighter", "Korea", "hunters", 0, 92, 10_600L, 98),
            managed("baek_yoonho", "Baek Yoonho", "S", "Fighter", "Korea", "white_tiger", 0, 89, 9_800L, 95),
            managed("lim_taegyu", "Lim Tae-Gyu", "S", "Ranger", "Korea", "fiend", 0, 82, 8_300L, 88),
            managed("ma_dongwook", "Ma Dongwook", "S", "Tanker", "Korea", "fame", 0, 80, 8_000L, 86),
            managed("park_jongsoo", "Park Jongsoo", "A", "Tanker", "Korea", "knights", 0, 72, 4_100L, 84),

            external("kang_taeshik", "Kang Taeshik", "B", "Assassin", "Korea", "Korean Hunters Association", 0, 64, 2_450L, 96),
            external("go_gunhee", "Go Gunhee", "S", "Fighter", "Korea", "Korean Hunters Association", 0, 90, 10_100L, 96),
            external("goto_ryuji", "Goto Ryuji", "S", "Fighter", "Japan", "Draw Sword Guild", 0, 90, 10_300L, 95),
            external("hwang_dongsoo", "Hwang Dongsoo", "S", "Fighter", "USA", "Scavenger Guild", 0, 84, 8_900L, 89),
            external("min_byung_gyu", "Min Byung-Gyu", "S", "Healer", "Korea", "Retired", 0, 78, 7_600L, 90)
    );

    private CanonicalHunterRegistry() {
    }

    /**
     * created counts both roster additions and new profiles, so a managed hunter on its first run
     * can add 2.
     */
    public static int ensureCanonicalHunters(GuildSavedData slrData, HunterSocietySavedData societyData) {
        int created = 0;
        for (CanonicalHunterDefinition definition : DEFINITIONS) {
            // nation and external entries have a blank managed id, so they never get a managed
            // guild.
            GuildData managedGuild = definition.managedDefinitionId().isBlank()
                    ? null
                    : findManagedGuild(definition.managedDefinitionId(), slrData, societyData);

            UUID canonicalId = stableUuid(definition.id());
            // A name match, case-insensitive and limited to canonical profiles, comes first, so a
            // profile stored under a different id is still found. Only then does the lookup fall
            // back to the stable id.
            SocietyHunterProfile existingCanonical = findCanonicalProfileByName(societyData, definition.name());
            if (existingCanonical == null) {
                existingCanonical = societyData.getHunterProfile(canonicalId);
            }
            // A dead hunter is removed from the managed roster and its teams, and its profile is
            // left untouched. With no managed guild nothing changes at all.
            if (existingCanonical != null && existingCanonical.status == HunterLifeStatus.DEAD) {
                UUID deadId = existingCanonical.hunterId;
                if (managedGuild != null) {
                    managedGuild.removeHunterFromAllTeams(deadId);
                    managedGuild.hunters.removeIf(h -> h != null && deadId.equals(h.id));
                    managedGuild.pruneTeamMembers();
                    slrData.markDirty();
                }
                continue;
            }

            // Either override flag blocks all roster lookup and insertion, so an overridden hunter
            // is never re-added to the managed guild.
            boolean operatorAffiliationOverride = existingCanonical != null
                    && existingCanonical.operatorAffiliationOverride;
            boolean careerAffiliationOverride = existingCanonical != null
                    && existingCanonical.careerAffiliationOverride;
            boolean affiliationOverride = operatorAffiliationOverride || careerAffiliationOverride;
            GuildHunter guildHunter = !affiliationOverride && managedGuild != null
                    ? findHunterByName(managedGuild, definition.name())
                    : null;
            // At 50 members the code tries to free a slot. If no hunter qualifies, the size stays
            // at 50, the next block is skipped, and the profile later falls into the external
            // branch.
            if (!affiliationOverride
                    && managedGuild != null
                    && guildHunter == null
                    && managedGuild.hunters.size() >= 50) {
                if (releaseProceduralRosterSlot(managedGuild, societyData)) {
                    slrData.markDirty();
                }
            }
            if (!affiliationOverride
                    && managedGuild != null
                    && guildHunter == null
                    && managedGuild.hunters.size() < 50) {
                // Uses the same stable id as canonicalId, then reorganizes teams after each
                // insertion.
                guildHunter = new GuildHunter(
                        stableUuid(definition.id()), definition.name(), definition.rank(), definition.hunterClass());
                managedGuild.hunters.add(guildHunter);
                NpcGuildBootstrap.organizeTeams(managedGuild, societyData);
                slrData.markDirty();
                created++;
            }

            // Id precedence: the roster entry, then the existing canonical profile, then the
            // stable id. For example, a profile matched by name under another id with no roster
            // entry keeps that other id.
            UUID hunterId = guildHunter != null
                    ? guildHunter.id
                    : existingCanonical != null ? existingCanonical.hunterId : stableUuid(definition.id());
            SocietyHunterProfile profile = societyData.getHunterProfile(hunterId);
            // Also true for an existing non-canonical profile at this id, such as a roster hunter
            // matched by name, whose stats are then overwritten below.
            boolean firstCanonicalPass = profile == null || !profile.canonical;
            if (profile == null) {
                profile = new SocietyHunterProfile(hunterId, managedGuild == null ? null : managedGuild.id,
                        definition.name(), definition.rank(), definition.hunterClass());
                societyData.putHunterProfile(profile);
                created++;
            }

            // Identity fields are rewritten on every call, so edits to a definition propagate. The
            // guild name prefers the live managed guild's name.
            profile.canonical = true;
            profile.nationalLevel = definition.nationalLevel();
            profile.country = definition.country();
            profile.canonicalGuildName = managedGuild != null ? managedGuild.name : definition.guildName();
            profile.canonicalWorldRank = definition.worldRank();
            profile.name = definition.name();
            profile.rank = definition.rank();
            profile.hunterClass = definition.hunterClass();
            // An existing state is kept, and only a null state becomes IDLE.
            profile.operationalState = profile.operationalState == null ? HunterOperationalState.IDLE : profile.operationalState;

            // Checks the flags on the resolved profile, which may differ from existingCanonical
            // when the ids differ.
            if (!profile.operatorAffiliationOverride && !profile.careerAffiliationOverride) {
                if (managedGuild != null && guildHunter != null) {
                    profile.joinGuild(managedGuild.id);
                    guildHunter.name = definition.name();
                    guildHunter.rank = definition.rank();
                    guildHunter.hunterClass = definition.hunterClass();
                } else {
                    // This also covers a managed hunter that could not get a roster slot: it ends
                    // up external with no guild id.
                    profile.slrGuildId = null;
                    profile.affiliationStatus = HunterAffiliationStatus.EXTERNAL;
                    profile.formerGuildName = "";
                    profile.freeAgentSinceCycle = 0L;
                }
            }
            // Stats are seeded once, so later calls keep earned level, xp and power.
            if (firstCanonicalPass) {
                profile.level = definition.level();
                profile.potential = definition.potential();
                profile.power = definition.power();
                profile.awakeningPower = 0L;
                profile.powerCeiling = 0L;
                profile.xp = 0L;
                profile.loyalty = 100;
                profile.salarySatisfaction = 100;
                profile.ambition = definition.nationalLevel() ? 95 : 82;
                // Non-national example: potential 84 gives max(82, 84) = 84, while potential 80
                // gives 82.
                profile.publicReputation = definition.nationalLevel() ? 100 : Math.max(82, definition.potential());
                profile.lastOutcome = "canonical_profile_registered";
                // Per-hunter dossier values, keyed by definition id. Here publicReputation
                // replaces the 96 set just above.
                if ("kang_taeshik".equals(definition.id())) {
                    profile.publicReputation = 52;
                    profile.professionalReputation = 76;
                    profile.guildStanding = 58;
                    profile.reliability = 42;
                    profile.morality = 8;
                    profile.aggression = 92;
                    profile.greed = 48;
                    profile.bravery = 86;
                    profile.discipline = 72;
                    profile.combatPersonality = "AGGRESSIVE";
                    profile.combatStrategy = "AMBUSH";
                    profile.societyDossierAssigned = true;
                }
            }
            // When this call reports true, power is recalculated. Otherwise economics are
            // refreshed only on the first pass, so a repeat call with a false result touches
            // neither.
            if (HunterProgressionRules.ensureCanonicalPowerModel(profile, definition.power())) {
                HunterProgressionRules.recalculatePower(profile);
            } else if (firstCanonicalPass) {
                GuildEconomyRules.refreshHunterEconomics(profile);
            }
        }
        // Marked dirty on every call, even when nothing changed.
        societyData.setDirty();
        return created;
    }

    public static java.util.List<CanonicalHunterDefinition> definitions() {
        // List.of returns an unmodifiable list, so callers cannot alter the definitions through
        // it.
        return DEFINITIONS;
    }

    private static SocietyHunterProfile findCanonicalProfileByName(HunterSocietySavedData societyData, String name) {
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            // Non-canonical profiles are skipped, so an ordinary hunter with the same name is
            // never matched. The first canonical match in iteration order wins.
            if (profile == null || !profile.canonical || profile.name == null) {
                continue;
            }
            if (profile.name.equalsIgnoreCase(name)) {
                return profile;
            }
        }
        return null;
    }

    private static GuildData findManagedGuild(
            String definitionId, GuildSavedData slrData, HunterSocietySavedData societyData) {
        // Stops at the first society profile whose definitionId matches, case-insensitive, and
        // returns whatever getGuild yields for its guild id.
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            if (profile == null || !definitionId.equalsIgnoreCase(profile.definitionId)) {
                continue;
            }
            return slrData.getGuild(profile.slrGuildId);
        }
        return null;
    }

    /**
     * Chooses the lowest-power hunter that has a profile and is neither the guild owner (matched
     * by name), canonical nor unavailable. The strict less-than keeps the earliest hunter on a
     * tie. Returns whether a hunter was released; the caller marks the guild data dirty.
     */
    private static boolean releaseProceduralRosterSlot(GuildData guild, HunterSocietySavedData societyData) {
        GuildHunter candidate = null;
        SocietyHunterProfile candidateProfile = null;
        long lowestPower = Long.MAX_VALUE;
        for (GuildHunter hunter : guild.hunters) {
            if (hunter == null || guild.ownerName != null && guild.ownerName.equalsIgnoreCase(hunter.name)) {
                continue;
            }
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            if (profile == null || profile.canonical || !profile.isAvailable()) {
                continue;
            }
            if (candidate == null || profile.power < lowestPower) {
                candidate = hunter;
                candidateProfile = profile;
                lowestPower = profile.power;
            }
        }
        if (candidate == null || candidateProfile == null) {
            return false;
        }

        // The hunter leaves its teams and the roster before team pruning. The profile is then
        // marked a free agent with this guild's name and the current cycle, and the teams are
        // rebuilt.
        UUID departingId = candidate.id;
        guild.removeHunterFromAllTeams(departingId);
        guild.hunters.removeIf(h -> h != null && departingId.equals(h.id));
        guild.pruneTeamMembers();
        candidateProfile.markFreeAgent(guild.name, societyData.getSimulationCycle());
        candidateProfile.releaseToIdleIfNotInjured();
        candidateProfile.lastOutcome = "released_for_canonical_roster";
        NpcGuildBootstrap.organizeTeams(guild, societyData);
        return true;
    }

    private static GuildHunter findHunterByName(GuildData guild, String name) {
        for (GuildHunter hunter : guild.hunters) {
            // Case-insensitive, and the first match wins, so duplicate names resolve to the
            // earliest roster entry.
            if (hunter != null && hunter.name != null && hunter.name.equalsIgnoreCase(name)) {
                return hunter;
            }
        }
        return null;
    }

    private static UUID stableUuid(String id) {
        // Lowercasing the whole string makes ids case-insensitive. nameUUIDFromBytes gives the
        // same name-based UUID for the same input on every run.
        return UUID.nameUUIDFromBytes((ID_NAMESPACE + id).toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    private static CanonicalHunterDefinition nation(
            String id,
            String name,
            String rank,
            String className,
            String country,
            String guild,
            int worldRank,
            int level,
            long power,
            int potential
    ) {
        // National-level entry with no managed guild.
        return new CanonicalHunterDefinition(id, name, rank, className, country, guild, "", worldRank, true, level, power, potential);
    }

    private static CanonicalHunterDefinition external(
            String id,
            String name,
            String rank,
            String className,
            String country,
            String guild,
            int worldRank,
            int level,
            long power,
            int potential
    ) {
        // Non-national entry with no managed guild, so its profile is marked external unless
        // overridden.
        return new CanonicalHunterDefinition(id, name, rank, className, country, guild, "", worldRank, false, level, power, potential);
    }

    private static CanonicalHunterDefinition managed(
            String id,
            String name,
            String rank,
            String className,
            String country,
            String managedDefinitionId,
            int worldRank,
            int level,
            long power,
            int potential
    ) {
        // The guild name is left blank, and the managed guild's live name is used once it is
        // found.
        return new CanonicalHunterDefinition(id, name, rank, className, country, "", managedDefinitionId, worldRank, false, level, power, potential);
    }

    public record CanonicalHunterDefinition(
            String id,
            String name,
            String rank,
            String hunterClass,
            String country,
            String guildName,
            String managedDefinitionId,
            int worldRank,
            boolean nationalLevel,
            int level,
            long power,
            int potential
    ) {
    }
}
