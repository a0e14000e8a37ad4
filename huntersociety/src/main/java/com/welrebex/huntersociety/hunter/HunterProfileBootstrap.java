/*
 * Creates and repairs Hunter Society profiles for the hunters on the guild rosters held in
 * GuildSavedData. ensureHunterProfiles walks every roster, and for each hunter ensureHunterProfile
 * either patches the stored profile or builds a new one through previewHunterProfile. It then
 * calls reconcileAffiliations to align guild membership, and makes a last pass over all stored
 * profiles for the rank level floor and NPC dossier. New stats come from a Random seeded with the
 * world seed and IDs, so the same hunter in the same save gets the same rolls. Changes are flagged
 * with setDirty on the society data.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.reputation.HunterReputationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

public final class HunterProfileBootstrap {
    private HunterProfileBootstrap() {}

    /**
     * Looks up both saved-data objects through the overworld level before delegating.
     */
    public static int ensureHunterProfiles(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return ensureHunterProfiles(overworld, GuildSavedData.get(overworld), HunterSocietySavedData.get(overworld));
    }

    public static int ensureHunterProfiles(ServerLevel overworld, GuildSavedData slrData, HunterSocietySavedData societyData) {
        int created = 0;
        boolean changed = false;
        // The seed and cycle are read once, so every hunter handled in this pass uses the same
        // values.
        long worldSeed = overworld.getSeed();
        long cycle = societyData.getSimulationCycle();

        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) {
                if (ensureHunterProfile(societyData, guild, hunter, worldSeed, cycle)) {
                    created++;
                    changed = true;
                }
            }
        }

        // Reconciliation runs after creation so freshly stored profiles are included; its nonzero
        // result also marks this pass as changed.
        if (reconcileAffiliations(slrData, societyData, cycle) > 0) {
            changed = true;
        }

        // If a saved profile was generated too low for its rank, this catch-up pass
        // raises it to the natural rank floor and recalculates its current power.
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            if (HunterProgressionRules.enforceNaturalRankFloor(profile)) changed = true;
            if (HunterReputationManager.ensureNpcDossier(profile)) changed = true;
        }

        // The return value counts only newly created profiles, not patched ones.
        if (changed) societyData.setDirty();
        return created;
    }

    /**
     * Handles one guild's roster only and returns 0 if any argument is null. It skips
     * reconciliation and the floor pass and calls no setDirty itself, although updates to existing
     * profiles inside ensureHunterProfile still do.
     */
    public static int ensureGuildProfiles(ServerLevel overworld, GuildData guild, HunterSocietySavedData societyData) {
        if (overworld == null || guild == null || societyData == null) return 0;
        int created = 0;
        long worldSeed = overworld.getSeed();
        long cycle = societyData.getSimulationCycle();
        for (GuildHunter hunter : guild.hunters) {
            if (ensureHunterProfile(societyData, guild, hunter, worldSeed, cycle)) created++;
        }
        return created;
    }

    /**
     * Keeps the Hunter Society profile affiliations in sync with SLR's live guild rosters.
     */
    public static int reconcileAffiliations(GuildSavedData slrData, HunterSocietySavedData societyData, long cycle) {
        // Maps each hunter ID to its roster's guild; if an ID appears on two rosters, the guild
        // visited last wins.
        Map<UUID, GuildData> actualMembership = new HashMap<>();
        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) actualMembership.put(hunter.id, guild);
        }

        int changed = 0;
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            // Dead profiles keep whatever affiliation they already had.
            if (profile == null || profile.hunterId == null || profile.status == HunterLifeStatus.DEAD) continue;
            GuildData actualGuild = actualMembership.get(profile.hunterId);
            if (actualGuild != null) {
                // Example: a profile stored with guild A whose hunter is now on guild B's roster
                // is moved to B and tagged "joined_guild".
                if (profile.isFreeAgent() || !actualGuild.id.equals(profile.slrGuildId)) {
                    profile.joinGuild(actualGuild.id);
                    profile.lastOutcome = "joined_guild";
                    changed++;
                }
            } else if (profile.affiliationStatus != HunterAffiliationStatus.EXTERNAL
                    && profile.affiliationStatus != HunterAffiliationStatus.INDEPENDENT
                    && !profile.isFreeAgent()) {
                // The former guild name stays empty when the profile has no guild ID or that guild
                // no longer resolves.
                String formerGuildName = "";
                if (profile.slrGuildId != null) {
                    GuildData oldGuild = slrData.getGuild(profile.slrGuildId);
                    if (oldGuild != null && oldGuild.name != null) formerGuildName = oldGuild.name;
                }
                profile.markFreeAgent(formerGuildName, cycle);
                changed++;
            }
        }
        if (changed > 0) societyData.setDirty();
        return changed;
    }

    /**
     * Returns true only when a new profile is stored; an existing profile is patched in place, and
     * the method returns false even when it changed something, marking the data dirty instead.
     */
    public static boolean ensureHunterProfile(HunterSocietySavedData societyData, GuildData guild, GuildHunter hunter, long worldSeed, long cycle) {
        SocietyHunterProfile existing = societyData.getHunterProfile(hunter.id);
        if (existing != null) {
            boolean changed = false;
            // Reattach the profile to the guild that currently owns the hunter, sync display fields,
            // backfill personality and reconcile power.
            if (existing.isFreeAgent() || !guild.id.equals(existing.slrGuildId)) {
                existing.joinGuild(guild.id);
                existing.lastOutcome = "joined_guild";
                changed = true;
            }
            // Name, rank and class are overwritten from the roster; blank roster values become the
            // same placeholders used at creation, so the comparison and the stored value agree.
            if (!safe(hunter.name).equals(existing.name)) { existing.name = safe(hunter.name); changed = true; }
            if (!safeRank(hunter.rank).equals(existing.rank)) { existing.rank = safeRank(hunter.rank); changed = true; }
            if (!safeClass(hunter.hunterClass).equals(existing.hunterClass)) { existing.hunterClass = safeClass(hunter.hunterClass); changed = true; }
            if (existing.country == null || existing.country.isBlank()) { existing.country = HunterNameGenerator.countryForName(existing.name); changed = true; }
            if (existing.level <= 0) { existing.level = 1; changed = true; }
            if (existing.potential <= 0) { existing.potential = 50; changed = true; }
            if (HunterProgressionRules.enforceNaturalRankFloor(existing)) changed = true;
            // Uses the same ranges as creation: ambition 35–95, loyalty 45–85, salary satisfaction
            // 70–95. Only fields at zero or below are rewritten.
            if (existing.ambition <= 0 || existing.loyalty <= 0 || existing.salarySatisfaction <= 0) {
                Random personality = personalityRandom(worldSeed, guild, hunter);
                if (existing.ambition <= 0) existing.ambition = 35 + personality.nextInt(61);
                if (existing.loyalty <= 0) existing.loyalty = 45 + personality.nextInt(41);
                if (existing.salarySatisfaction <= 0) existing.salarySatisfaction = 70 + personality.nextInt(26);
                changed = true;
            }
            if (HunterReputationManager.ensureNpcDossier(existing)) changed = true;
            // Any earlier change forces a full power recalculation, which also refreshes
            // economics. Otherwise the economics are refreshed alone, and only when salary or
            // market value is missing.
            if (existing.power <= 0 || changed) {
                HunterProgressionRules.recalculatePower(existing);
                changed = true;
            } else if (existing.dailySalary <= 0 || existing.marketValue <= 0) {
                GuildEconomyRules.refreshHunterEconomics(existing);
                changed = true;
            }
            // Normalization runs last, after power and economics are settled.
            if (HunterStateManager.normalize(existing)) changed = true;
            if (changed) societyData.setDirty();
            return false;
        }
        SocietyHunterProfile profile = previewHunterProfile(guild, hunter, societyData, worldSeed, cycle);
        societyData.putHunterProfile(profile);
        return true;
    }

    /**
     * Builds the deterministic profile for a guild hunter without storing it in the save data.
     * Returns the existing profile if the hunter already has one.
     */
    public static SocietyHunterProfile previewHunterProfile(GuildData guild,
                                                            GuildHunter hunter,
                                                            HunterSocietySavedData societyData,
                                                            long worldSeed,
                                                            long cycle) {
        // Returns the stored instance itself, so a caller that mutates the result changes the
        // saved profile.
        SocietyHunterProfile existing = societyData.getHunterProfile(hunter.id);
        if (existing != null) return existing;

        // The draw order matters: potential, two draws inside rollInitialLevel, ambition, loyalty,
        // salary satisfaction, then xp. Reordering them changes the stats generated for any hunter
        // not yet created.
        Random random = personalityRandom(worldSeed, guild, hunter);
        SocietyHunterProfile profile = new SocietyHunterProfile(
                hunter.id, guild.id, safe(hunter.name), safeRank(hunter.rank), safeClass(hunter.hunterClass));

        profile.country = HunterNameGenerator.countryForName(profile.name);
        // Potential lands in 45–95.
        profile.potential = 45 + random.nextInt(51);
        // The level is the lower of two rolls, skewing toward the rank floor; for rank C it falls
        // between 20 and 55.
        profile.level = HunterProgressionRules.rollInitialLevel(profile.rank, random);
        profile.ambition = 35 + random.nextInt(61);
        profile.loyalty = 45 + random.nextInt(41);
        profile.salarySatisfaction = 70 + random.nextInt(26);

        // A hunter whose name matches the owner name, ignoring case, gets +5 level capped at 100,
        // +5 potential capped at 99, and loyalty of at least 90. A blank owner name becomes
        // "Unknown Hunter", so it matches an unnamed hunter.
        if (profile.name.equalsIgnoreCase(safe(guild.ownerName))) {
            profile.level = Math.min(100, profile.level + 5);
            profile.potential = Math.min(99, profile.potential + 5);
            profile.loyalty = Math.max(profile.loyalty, 90);
        }

        HunterReputationManager.ensureNpcDossier(profile);
        long threshold = HunterProgressionRules.xpForNextLevel(profile.level);
        // Starting xp is random below a fifth of the next-level threshold. Example: at level 20
        // the threshold is 100 + 700 + 800 = 1600, giving xp from 0 to 319.
        profile.xp = threshold <= 1L ? 0L : random.nextLong(Math.max(1L, threshold / 5L));
        profile.createdCycle = cycle;
        // Power is computed last, after level, potential and dossier are final.
        HunterProgressionRules.recalculatePower(profile);
        return profile;
    }

    /**
     * Seeds from the world seed, hunter ID and guild ID so the rolls are stable for the same
     * hunter and save, independent of roster order.
     */
    private static Random personalityRandom(long worldSeed, GuildData guild, GuildHunter hunter) {
        // The guild ID is mixed in, so the same hunter in another guild gets a different stream.
        // Rotating the low half stops equal high and low halves of the hunter ID from cancelling
        // out.
        long seed = worldSeed
                ^ hunter.id.getMostSignificantBits()
                ^ Long.rotateLeft(hunter.id.getLeastSignificantBits(), 19)
                ^ guild.id.getLeastSignificantBits();
        return new Random(seed);
    }

    /**
     * These placeholders also keep later equals and equalsIgnoreCase calls from seeing null.
     */
    private static String safe(String value) {
        return value == null || value.isBlank() ? "Unknown Hunter" : value;
    }
    private static String safeRank(String value) {
        return value == null || value.isBlank() ? "E" : value;
    }
    private static String safeClass(String value) {
        return value == null || value.isBlank() ? "Fighter" : value;
    }
}
