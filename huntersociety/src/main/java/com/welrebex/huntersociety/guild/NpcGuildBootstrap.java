/*
 * Creates and maintains a world's NPC guilds and independent Hunters in stages, so the work is
 * spread across server ticks instead of blocking. The first call for a server builds a per-server
 * state, creates official guilds at once and queues missing non-official ones. tick then drains
 * that queue two definitions at a time while topping up independent Hunters twelve at a time. Once
 * the queue is empty and at least 420 independents exist, finalizeIfReady runs the population
 * migrations, leadership alignment and core baselines and marks the state complete. After that,
 * tick periodically re-ensures the official guilds; guild data lives in GuildSavedData and society
 * profiles in HunterSocietySavedData.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.hunter.HunterNameGenerator;
import com.welrebex.huntersociety.hunter.HunterPopulationMigration;
import com.welrebex.huntersociety.hunter.HunterPopulationRules;
import com.welrebex.huntersociety.hunter.HunterProfileBootstrap;
import com.welrebex.huntersociety.hunter.HunterProgressionRules;
import com.welrebex.huntersociety.hunter.IndependentHunterPopulation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;
import net.solocraft.guild.HunterRecruitManager;

/** Builds guilds gradually while the menu stays responsive. */
public final class NpcGuildBootstrap {
    /**
     * Prefix for every name hashed by stableUuid, keeping these ids apart from other name-based
     * UUIDs.
     */
    private static final String ID_NAMESPACE = "hunter_society:";
    /**
     * Pending guild definitions processed per tick while the bootstrap is incomplete.
     */
    private static final int GUILDS_PER_TICK = 2;
    /**
     * Independent Hunters requested per tick from IndependentHunterPopulation.ensureBatch during
     * the bootstrap.
     */
    private static final int INDEPENDENTS_PER_TICK = 12;
    /**
     * Bootstrap progress per server; weak keys let a discarded server instance be collected, and
     * every access to the map goes through synchronized static methods of this class.
     */
    private static final WeakHashMap<MinecraftServer, BootstrapState> STATES = new WeakHashMap<>();

    private NpcGuildBootstrap() {
    }

    /**
     * Starts the bootstrap once per server: the state is stored before initialize runs, so any
     * later call sees it and returns 0. The result counts only official guilds created during
     * initialization, since queued non-official ones are created later by processGuildBatch. A
     * null server or an already started bootstrap gives 0.
     */
    public static synchronized int ensureNpcGuilds(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        BootstrapState existing = STATES.get(server);
        if (existing != null) {
            return 0;
        }
        BootstrapState state = new BootstrapState();
        STATES.put(server, state);
        return initialize(server, state);
    }

    /**
     * Runs the whole bootstrap synchronously, for callers that cannot wait for ticks.
     */
    public static synchronized int ensureNpcGuildsNow(MinecraftServer server) {
        int created = ensureNpcGuilds(server);
        BootstrapState state = STATES.get(server);
        if (state == null) {
            return created;
        }
        while (!state.pending.isEmpty()) {
            // Passing at least the queue length as the batch size makes one pass drain every
            // pending definition.
            created += processGuildBatch(server, state, Math.max(GUILDS_PER_TICK, state.pending.size()));
        }
        ServerLevel overworld = server.overworld();
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        // Unlike tick, this asks for the full independent population at once rather than a batch
        // of 12.
        IndependentHunterPopulation.PopulationReport independent =
                IndependentHunterPopulation.ensure(overworld, societyData);
        state.independentCreated += independent.created();
        // Completion still needs at least 420 independent Hunters; if ensure falls short, complete
        // stays false and tick keeps working on it.
        finalizeIfReady(server, state);
        return created;
    }

    /**
     * Per-tick entry point: starts the bootstrap if needed, then either advances it by one batch
     * of guilds and independents or, once complete, counts ticks toward maintenance.
     */
    public static synchronized void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ensureNpcGuilds(server);
        BootstrapState state = STATES.get(server);
        if (state == null) {
            return;
        }
        if (state.complete) {
            state.maintenanceTicks++;
            // Every 1200 completed ticks, one minute at the standard 20 ticks per second, the
            // official guilds are re-ensured.
            if (state.maintenanceTicks >= 1200) {
                state.maintenanceTicks = 0;
                repairCoreGuilds(server, state);
            }
            return;
        }
        // Both queues advance in the same tick, and finalizeIfReady then checks whether both are
        // done.
        processGuildBatch(server, state, GUILDS_PER_TICK);
        IndependentHunterPopulation.PopulationReport independent =
                IndependentHunterPopulation.ensureBatch(server.overworld(),
                        HunterSocietySavedData.get(server.overworld()),
                        INDEPENDENTS_PER_TICK);
        state.independentCreated += independent.created();
        finalizeIfReady(server, state);
    }

    /**
     * Drops the server's progress so the next call to any entry point rebuilds it from saved data,
     * rescanning names and requeueing missing guilds.
     */
    public static synchronized void resetTransientState(MinecraftServer server) {
        if (server != null) {
            STATES.remove(server);
        }
    }

    public static synchronized boolean isComplete(MinecraftServer server) {
        BootstrapState state = STATES.get(server);
        if (state == null) {
            // The first query for a server starts its bootstrap.
            ensureNpcGuilds(server);
            state = STATES.get(server);
        }
        // A null server never gets a state, so it reports incomplete.
        return state != null && state.complete;
    }

    /**
     * Progress snapshot for menus: the number of society guild profiles is compared with the
     * targeted definition count, and independents with the fixed target of 420.
     */
    public static synchronized BootstrapStatus status(MinecraftServer server) {
        if (server == null) {
            // Without a server, reports zero progress against the default targets of 200 guilds
            // and 420 independents.
            return new BootstrapStatus(false, 0, 200, 0, 420);
        }
        ensureNpcGuilds(server);
        HunterSocietySavedData data = HunterSocietySavedData.get(server.overworld());
        BootstrapState state = STATES.get(server);
        // 200 is only a fallback for a missing state; otherwise the target is the number of
        // non-retired definitions counted in initialize.
        int target = state == null ? 200 : state.targetGuilds;
        return new BootstrapStatus(state != null && state.complete,
                data.allProfiles().size(), target,
                IndependentHunterPopulation.count(data),
                420);
    }

    /**
     * Sets up a new bootstrap state from saved data: records the starting day, collects taken
     * Hunter names, counts and handles each non-retired definition, and ensures canonical Hunters
     * before checking for completion.
     */
    private static int initialize(MinecraftServer server, BootstrapState state) {
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        // Day time counts 24,000 ticks per day, so day time 50,000 gives day 2; floorDiv rounds
        // negative values down rather than toward zero.
        societyData.captureInitialWorldDay(Math.floorDiv(overworld.getDayTime(), 24_000L));
        // The definition list is requested for this world's seed.
        List<NpcGuildDefinition> definitions = NpcGuildRegistry.definitionsFor(overworld.getSeed());
        state.usedHunterNames.addAll(HunterNameGenerator.usedNames(societyData));
        for (GuildData guild : slrData.allGuilds()) {
            for (GuildHunter hunter : guild.hunters) {
                if (hunter != null && hunter.name != null && !hunter.name.isBlank()) {
                    // Names are normalized the same way seedNewGuild builds its master key
                    // (trimmed, lower-cased, hyphens as spaces), so "Red-Fox" and "red fox"
                    // collide.
                    state.usedHunterNames.add(hunter.name.trim().toLowerCase(Locale.ROOT)
                            .replace('-', ' '));
                }
            }
        }

        int created = 0;
        for (NpcGuildDefinition definition : definitions) {
            // Retired definitions are neither created nor counted in targetGuilds.
            if (societyData.isGuildDefinitionRetired(definition.id())) {
                continue;
            }
            state.targetGuilds++;
            // Official guilds are created at once; only these creations count toward the return
            // value.
            if (definition.official()) {
                created += ensureDefinition(overworld, slrData, societyData, definition, state.usedHunterNames);
            } else {
                // Non-official guilds are looked up by their deterministic virtual owner id:
                // missing ones are queued for later batches, existing ones are reconciled now,
                // which creates nothing.
                UUID ownerId = stableUuid("guild-master/" + definition.id());
                GuildData guild = slrData.getGuildByOwner(ownerId);
                if (guild == null) {
                    state.pending.add(definition);
                } else {
                    ensureDefinition(overworld, slrData, societyData, definition, state.usedHunterNames);
                }
            }
        }
        int canonicalCreated = CanonicalHunterRegistry.ensureCanonicalHunters(slrData, societyData);
        // Both stores are marked dirty only when canonical Hunters were actually added.
        if (canonicalCreated > 0) {
            slrData.markDirty();
            societyData.setDirty();
        }
        // A negative value is treated as unset and replaced by the current game time.
        if (societyData.getLastSimulationTick() < 0L) {
            societyData.setLastSimulationTick(overworld.getGameTime());
        }
        state.started = true;
        // Logged only when background work remains, either queued guilds or fewer than 420
        // independents.
        if (!state.pending.isEmpty() || IndependentHunterPopulation.count(societyData) < 420) {
            HunterSociety.LOGGER.info(
                    "Hunter Society background population bootstrap started: {} active guild(s), {} queued, {} independent Hunters. Menus remain available while this completes.",
                    societyData.allProfiles().size(),
                    state.pending.size(),
                    IndependentHunterPopulation.count(societyData));
        }
        // A world that already has every guild and enough independents completes here, during the
        // first call.
        finalizeIfReady(server, state);
        return created;
    }

    /**
     * Takes up to maxGuilds definitions from the front of the queue, in the order initialize
     * queued them, and ensures each one. Retirement is checked again because it may have changed
     * since queuing. Only this path adds to createdThisSession.
     */
    private static int processGuildBatch(MinecraftServer server, BootstrapState state, int maxGuilds) {
        if (state.pending.isEmpty() || maxGuilds <= 0) {
            return 0;
        }
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        int created = 0;
        for (int processed = 0; processed < maxGuilds && !state.pending.isEmpty(); processed++) {
            NpcGuildDefinition definition = state.pending.remove(0);
            if (!societyData.isGuildDefinitionRetired(definition.id())) {
                created += ensureDefinition(overworld, slrData, societyData, definition, state.usedHunterNames);
            }
        }
        state.createdThisSession += created;
        return created;
    }

    /**
     * Reconciles one definition with both stores and returns 1 only when a new guild was created,
     * else 0.
     */
    private static int ensureDefinition(ServerLevel overworld, GuildSavedData slrData,
                                         HunterSocietySavedData societyData,
                                         NpcGuildDefinition definition,
                                         Set<String> usedHunterNames) {
        if (societyData.isGuildDefinitionRetired(definition.id())) {
            return 0;
        }
        // The owner UUID depends on the definition id alone, so the same definition finds its
        // guild again after a restart.
        UUID virtualOwnerId = stableUuid("guild-master/" + definition.id());
        GuildData guild = slrData.getGuildByOwner(virtualOwnerId);
        // An orphan is a society profile for this definition whose guild no longer exists in
        // GuildSavedData; a profile whose guild still exists is not reused.
        SocietyGuildProfile orphanProfile = findProfileByDefinitionId(societyData, definition.id());
        if (orphanProfile != null && slrData.getGuild(orphanProfile.slrGuildId) != null) {
            orphanProfile = null;
        }
        int created = 0;

        if (guild == null) {
            GuildData sameName = findGuildByName(slrData, definition.name());
            // If another guild already holds the name, compared case-insensitively, the new guild
            // gets a numbered variant such as "Name 2".
            String guildName = sameName == null ? definition.name() : findAvailableName(slrData, definition.name());
            guild = slrData.createGuild(guildName, virtualOwnerId, definition.guildMaster());
            // When createGuild returns null, nothing else is written for this definition.
            if (guild == null) {
                HunterSociety.LOGGER.warn("SLR refused creation of NPC guild '{}'.", guildName);
                return 0;
            }
            seedNewGuild(guild, definition, societyData, overworld.getSeed(), usedHunterNames);
            created = 1;
        }

        // The progression cap applies to new and existing guilds alike, before profiles are
        // reconciled.
        GuildProgressionRules.enforceCap(guild);
        SocietyGuildProfile profile = societyData.getProfile(guild.id);
        // The orphan is re-keyed: removed under its old guild id, pointed at the new guild,
        // migrated and stored again, so its accumulated state carries over instead of starting
        // fresh.
        if (profile == null && orphanProfile != null) {
            societyData.removeProfile(orphanProfile.slrGuildId);
            orphanProfile.slrGuildId = guild.id;
            profile = orphanProfile;
            migrateProfile(profile, definition, guild);
            societyData.putProfile(profile);
        } else if (profile == null) {
            profile = new SocietyGuildProfile(guild.id, definition.id(), definition.strategy(),
                    definition.initialTreasury(), definition.initialReputation());
            applyDefinitionMetadata(profile, definition);
            societyData.putProfile(profile);
        } else {
            // Existing profiles only get official flag, slot and unset fields updated; treasury
            // and reputation are left as they are.
            migrateProfile(profile, definition, guild);
        }
        // The core baseline runs after profile resolution because it reads profile.officialGuild,
        // which the steps above set from the definition.
        enforceCoreBaseline(guild, profile);
        // Hunter profiles are ensured for this guild's roster on every call, not only on creation.
        HunterProfileBootstrap.ensureGuildProfiles(overworld, guild, societyData);
        slrData.markDirty();
        societyData.setDirty();
        return created;
    }

    /**
     * Maintenance pass over the official definitions: ensureDefinition recreates any whose guild
     * has vanished and reapplies baselines to the rest, while retired ones are still skipped
     * inside ensureDefinition.
     */
    private static void repairCoreGuilds(MinecraftServer server, BootstrapState state) {
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        int recreated = 0;
        for (NpcGuildDefinition definition : NpcGuildRegistry.officialDefinitions()) {
            recreated += ensureDefinition(overworld, slrData, societyData, definition, state.usedHunterNames);
        }
        if (recreated > 0) {
            HunterSociety.LOGGER.warn(
                    "Hunter Society restored {} missing core guild(s). Core institutions are never allowed to disappear procedurally.",
                    recreated);
        }
    }

    /**
     * Linear scan returning the first profile whose definition id matches case-insensitively; null
     * or blank ids match nothing.
     */
    private static SocietyGuildProfile findProfileByDefinitionId(HunterSocietySavedData data, String definitionId) {
        if (data == null || definitionId == null || definitionId.isBlank()) {
            return null;
        }
        for (SocietyGuildProfile profile : data.allProfiles()) {
            if (profile != null && definitionId.equalsIgnoreCase(profile.definitionId)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Completes the bootstrap once no definitions are pending and at least 420 independents exist,
     * otherwise returns without changes. Steps run in a fixed order: missing Hunter profiles,
     * population migrations, canonical Hunters, leadership alignment, then per-guild baselines and
     * financial health.
     */
    private static void finalizeIfReady(MinecraftServer server, BootstrapState state) {
        if (state.complete || !state.pending.isEmpty()) {
            return;
        }
        ServerLevel overworld = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(overworld);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(overworld);
        if (IndependentHunterPopulation.count(societyData) < 420) {
            return;
        }
        int hunterProfilesCreated = HunterProfileBootstrap.ensureHunterProfiles(overworld, slrData, societyData);
        HunterPopulationMigration.MigrationReport migration =
                HunterPopulationMigration.migrateV012(overworld, slrData, societyData);
        if (migration.ran()) {
            HunterSociety.LOGGER.info(
                    "Hunter Society population migration: {} S-Rank NPC(s) normalized, {} operational state(s) migrated.",
                    migration.sRanksDemoted(), migration.operationalStatesMigrated());
        }
        // Canonical Hunters are ensured between the first migration and the canonical scarcity
        // migration that follows.
        CanonicalHunterRegistry.ensureCanonicalHunters(slrData, societyData);
        HunterPopulationMigration.migrateV0121CanonicalScarcity(overworld, slrData, societyData);
        HunterPopulationMigration.WorldRankMigrationReport worldRankMigration =
                HunterPopulationMigration.migrateV038WorldRankDistribution(overworld, slrData, societyData);
        if (worldRankMigration.ran() && worldRankMigration.totalPromoted() > 0) {
            HunterSociety.LOGGER.info(
                    "Hunter Society world-rank migration: +{} D, +{} C, +{} B, +{} A, +{} S autonomous Hunter(s).",
                    worldRankMigration.promotedD(), worldRankMigration.promotedC(),
                    worldRankMigration.promotedB(), worldRankMigration.promotedA(),
                    worldRankMigration.promotedS());
        }
        HunterPopulationMigration.SRankClassMigrationReport sClassMigration =
                HunterPopulationMigration.migrateV039SRankClassBalance(overworld, slrData, societyData);
        if (sClassMigration.ran()) {
            HunterSociety.LOGGER.info(
                    "Hunter Society S-Rank class balance migration: {} procedural Hunter(s) reclassified | S {} | Assassin S {}.",
                    sClassMigration.reclassified(), sClassMigration.totalSRanks(), sClassMigration.assassinSRanks());
        }
        int leadershipChanges = alignNpcGuildLeadership(slrData, societyData);
        // Profiles whose guild is gone are skipped.
        for (SocietyGuildProfile profile : societyData.allProfiles()) {
            GuildData guild = slrData.getGuild(profile.slrGuildId);
            if (guild != null) {
                enforceCoreBaseline(guild, profile);
                GuildEconomyRules.updateFinancialHealth(guild, profile, societyData);
            }
        }
        // The data version is stamped only after every migration above has run.
        societyData.setDataVersion(40);
        societyData.setDirty();
        slrData.markDirty();
        // From here on tick switches to maintenance and this method returns immediately.
        state.complete = true;
        HunterSociety.LOGGER.info(
                "Hunter Society background bootstrap complete: {} active managed guild(s), {} Hunter profiles, {} independent Hunters. Created this session: {} guild(s) / {} independent Hunter(s). Leadership updates: {}.",
                societyData.allProfiles().size(), societyData.allHunterProfiles().size(),
                IndependentHunterPopulation.count(societyData),
                state.createdThisSession, state.independentCreated, leadershipChanges);
        if (hunterProfilesCreated > 0) {
            HunterSociety.LOGGER.debug(
                    "Hunter Society final reconciliation created {} missing Hunter profile(s).",
                    hunterProfilesCreated);
        }
    }

    /**
     * Keeps official guilds at a minimum standing; non-official guilds and null arguments are left
     * alone. Floors only raise level, roster target and reputation, and caps only lower decline
     * pressure and days, so a guild already past them is unchanged.
     */
    public static void enforceCoreBaseline(GuildData guild, SocietyGuildProfile profile) {
        if (guild == null || profile == null || !profile.officialGuild) {
            return;
        }
        int floor = NpcGuildRegistry.coreLevelFloor(profile.definitionId);
        if (guild.level < floor) {
            guild.level = floor;
            // Raising the level also grants at least 35% of that level's XP threshold, itself at
            // least 1: a threshold of 1,000 yields at least 350 XP, while higher existing XP is
            // kept.
            long threshold = Math.max(1L, GuildData.xpForLevel(floor));
            guild.xp = Math.max(guild.xp, Math.round(threshold * 0.35D));
        }
        profile.targetRosterSize = Math.max(profile.targetRosterSize,
                NpcGuildRegistry.coreRosterFloor(profile.definitionId));
        profile.reputation = Math.max(profile.reputation, 68);
        profile.declinePressure = Math.min(profile.declinePressure, 72);
        profile.declineDays = Math.min(profile.declineDays, 12);
    }

    /**
     * Walks the leaderboard and, for each managed non-official guild with Hunters, replaces a
     * Guild Master whose rank is too low for the guild's standing; returns how many guilds changed
     * master.
     */
    private static int alignNpcGuildLeadership(GuildSavedData slrData,
                                                HunterSocietySavedData societyData) {
        List<GuildData> leaderboard = slrData.getLeaderboard();
        int changes = 0;
        for (int index = 0; index < leaderboard.size(); index++) {
            GuildData guild = leaderboard.get(index);
            SocietyGuildProfile guildProfile = societyData.getProfile(guild.id);
            if (guildProfile == null || guildProfile.officialGuild || guild.hunters.isEmpty()) {
                continue;
            }
            // Standing is 1-based: the first leaderboard entry is standing 1.
            int requiredRank = requiredMasterRankScore(index + 1);
            // The master is found by matching ownerName against roster names; if no roster Hunter
            // matches, a candidate is sought.
            GuildHunter currentMaster = findHunterByName(guild, guild.ownerName);
            if (currentMaster != null
                    && HunterProgressionRules.rankScore(currentMaster.rank) >= requiredRank) {
                continue;
            }
            GuildHunter candidate = strongestLeadershipCandidate(guild, societyData, requiredRank);
            // Without any Hunter at the required rank, the current master stays.
            if (candidate == null) {
                continue;
            }
            String previousMaster = guild.ownerName == null ? "Unknown" : guild.ownerName;
            // Only ownerName is reassigned here.
            guild.ownerName = candidate.name;
            SocietyHunterProfile hunterProfile = societyData.getHunterProfile(candidate.id);
            if (hunterProfile != null) {
                HunterProgressionRules.enforceNaturalRankFloor(hunterProfile);
                // The new master gets loyalty of at least 90 and a recorded appointment outcome.
                hunterProfile.loyalty = Math.max(90, hunterProfile.loyalty);
                hunterProfile.lastOutcome = "appointed_guild_master";
            }
            HunterSociety.LOGGER.debug("{}: Guild Master {} -> {} ({}-Rank).",
                    guild.name, previousMaster, candidate.name, candidate.rank);
            changes++;
        }
        return changes;
    }

    /**
     * Maps standing to a minimum rank score: places 1-10 need 5, 11-30 need 4, 31-75 need 3, and
     * 76 onward need 1; standing 25, for example, requires 4.
     */
    private static int requiredMasterRankScore(int standing) {
        if (standing <= 10) return 5;
        if (standing <= 30) return 4;
        if (standing <= 75) return 3;
        return 1;
    }

    /**
     * Picks the highest-scoring Hunter at or above requiredRank, or null if none qualifies.
     */
    private static GuildHunter strongestLeadershipCandidate(GuildData guild,
                                                            HunterSocietySavedData societyData,
                                                            int requiredRank) {
        GuildHunter best = null;
        long bestScore = Long.MIN_VALUE;
        for (GuildHunter hunter : guild.hunters) {
            int rank = HunterProgressionRules.rankScore(hunter.rank);
            if (rank < requiredRank) {
                continue;
            }
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            long power = profile == null ? 0L : profile.power;
            int level = profile == null ? 0 : profile.level;
            int potential = profile == null ? 0 : profile.potential;
            // Rank dominates through the billion multiplier, then power, level and potential. Rank
            // 4, power 1,200, level 30 and potential 75 give 4,000,000,000 + 1,200,000 + 3,000 +
            // 75 = 4,001,203,075. A Hunter without a profile scores by rank alone.
            long score = (long) rank * 1_000_000_000L
                    + Math.min(999_999_999L, power * 1_000L)
                    + level * 100L
                    + potential;
            // Strict comparison keeps the earlier roster entry on a tie.
            if (best == null || score > bestScore) {
                best = hunter;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Case-insensitive first match; null or blank names match nothing.
     */
    private static GuildHunter findHunterByName(GuildData guild, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (GuildHunter hunter : guild.hunters) {
            if (hunter.name != null && hunter.name.equalsIgnoreCase(name)) {
                return hunter;
            }
        }
        return null;
    }

    /**
     * Rebuilds the teams of a guild managed by the society, filling them with its Hunters in roster order.
     */
    public static void organizeTeams(GuildData guild, HunterSocietySavedData societyData) {
        if (guild == null || societyData == null || societyData.getProfile(guild.id) == null) {
            return;
        }
        organizeNpcTeamsUnchecked(guild);
    }

    /**
     * Wipes every team, turns off auto raids with max rank 1, then fills teams in order with up to
     * five Hunters each from the roster. Extra Hunters stay unassigned: 12 Hunters and 2 teams
     * give 5 and 5, leaving 2 out; with 3 teams the split is 5, 5, 2.
     */
    private static void organizeNpcTeamsUnchecked(GuildData guild) {
        if (guild == null) {
            return;
        }
        for (GuildTeam team : guild.teams) {
            team.memberIds.clear();
            team.autoRaidEnabled = false;
            team.autoRaidMaxRank = 1;
        }
        int hunterIndex = 0;
        for (GuildTeam team : guild.teams) {
            while (team.memberIds.size() < 5 && hunterIndex < guild.hunters.size()) {
                team.memberIds.add(guild.hunters.get(hunterIndex++).id);
            }
        }
        // Deployment status is reconciled after the new membership is in place.
        guild.reconcileHunterDeploymentStatus();
    }

    /**
     * Case-insensitive; guilds with a null name never match.
     */
    private static GuildData findGuildByName(GuildSavedData data, String name) {
        for (GuildData guild : data.allGuilds()) {
            if (guild.name != null && guild.name.equalsIgnoreCase(name)) {
                return guild;
            }
        }
        return null;
    }

    /**
     * Tries suffixes 2 to 99, so "Name" becomes "Name 2" unless taken; after that, five characters
     * of a random UUID are appended instead.
     */
    private static String findAvailableName(GuildSavedData data, String baseName) {
        for (int i = 2; i < 100; i++) {
            String candidate = baseName + " " + i;
            if (findGuildByName(data, candidate) == null) {
                return candidate;
            }
        }
        return baseName + " " + UUID.randomUUID().toString().substring(0, 5);
    }

    /**
     * Fills a freshly created guild from its definition: starting level, XP and clears, a master,
     * generated Hunters, a refilled recruit pool and organized teams. Each new Hunter is recorded
     * in the population snapshot so later rank and class rolls see it.
     */
    private static void seedNewGuild(GuildData guild, NpcGuildDefinition definition,
                                      HunterSocietySavedData societyData,
                                      long worldSeed,
                                      Set<String> usedHunterNames) {
        guild.level = definition.initialLevel();
        guild.xp = definition.initialXp();
        guild.totalClears = definition.initialClears();
        guild.hunters.clear();
        HunterPopulationRules.PopulationSnapshot population =
                HunterPopulationRules.snapshot(societyData);
        String masterRank = definition.masterRank();
        // A non-official definition asking for an S-Rank master falls back to A when the
        // population rules disallow another S-Rank for its country; official masters keep their
        // rank.
        if (!definition.official() && "S".equalsIgnoreCase(masterRank)
                && !HunterPopulationRules.canGenerateSRank(population, definition.country())) {
            masterRank = "A";
        }
        // Seeding from the world seed and both halves of the guild id gives a repeatable stream
        // for a given world seed and guild id.
        Random populationRandom = new Random(worldSeed
                ^ guild.id.getMostSignificantBits()
                ^ Long.rotateLeft(guild.id.getLeastSignificantBits(), 13));
        String masterName = definition.guildMaster();
        String masterKey = masterName == null ? ""
                : masterName.trim().toLowerCase(Locale.ROOT).replace('-', ' ');
        // Non-official masters whose name is taken get a generated unique name; official masters
        // always keep the defined name, which is then reserved in usedHunterNames.
        if (!definition.official() && usedHunterNames.contains(masterKey)) {
            masterName = HunterNameGenerator.generateUnique(
                    populationRandom, definition.country(), usedHunterNames).name();
        } else {
            usedHunterNames.add(masterKey);
        }
        guild.ownerName = masterName;
        String masterClass = definition.masterClass();
        // S-Rank classes for non-official masters are rolled from the population rules; official
        // masters keep the defined class.
        if (!definition.official() && "S".equalsIgnoreCase(masterRank)) {
            masterClass = HunterPopulationRules.rollClassForSRank(population, populationRandom);
        }
        // The master's id depends only on the definition id, so it is the same each time this
        // definition seeds a guild.
        GuildHunter master = new GuildHunter(stableUuid("hunter/" + definition.id() + "/master"),
                masterName, masterRank, masterClass);
        guild.hunters.add(master);
        population.record(definition.country(), masterRank, masterClass);

        // Fill the roster up to the definition's size, capped at 50 Hunters.
        while (guild.hunters.size() < Math.min(definition.rosterSize(), 50)) {
            GuildHunter generated = HunterRecruitManager.generate(guild.level);
            String country = HunterNameGenerator.rollCountryForGuild(
                    definition.country(), populationRandom);
            // The recruit manager's rank is overwritten by a roll based on guild level and the
            // current population.
            generated.rank = HunterPopulationRules.rollRankForGuildLevel(guild.level,
                    population, country, populationRandom);
            if ("S".equalsIgnoreCase(generated.rank)) {
                generated.hunterClass = HunterPopulationRules.rollClassForSRank(
                        population, populationRandom);
            }
            HunterNameGenerator.GeneratedIdentity identity = HunterNameGenerator.generateUnique(
                    populationRandom, country, usedHunterNames);
            generated.name = identity.name();
            guild.hunters.add(generated);
            // The country recorded is the one returned with the generated identity.
            population.record(identity.country(), generated.rank, generated.hunterClass);
        }
        guild.recruitPool.clear();
        HunterRecruitManager.fillPool(guild);
        organizeNpcTeamsUnchecked(guild);
    }

    /**
     * Aligns an existing profile with its definition: official flag and generation slot always
     * follow it, while roster target and country are filled only when unset. A profile with target
     * 0, a roster of 14 and a definition target of 10 gets 14. Returns whether anything changed.
     */
    private static boolean migrateProfile(SocietyGuildProfile profile, NpcGuildDefinition definition, GuildData guild) {
        boolean changed = false;
        if (profile.targetRosterSize <= 0) {
            profile.targetRosterSize = Math.max(guild.hunters.size(), definition.targetRosterSize());
            changed = true;
        }
        if (profile.officialGuild != definition.official()) {
            profile.officialGuild = definition.official();
            changed = true;
        }
        if (profile.generationSlot != definition.generationSlot()) {
            profile.generationSlot = definition.generationSlot();
            changed = true;
        }
        if (profile.country == null || profile.country.isBlank()) {
            profile.country = definition.country();
            changed = true;
        }
        return changed;
    }

    /**
     * For brand-new profiles the definition's metadata is copied without checks.
     */
    private static void applyDefinitionMetadata(SocietyGuildProfile profile, NpcGuildDefinition definition) {
        profile.officialGuild = definition.official();
        profile.generationSlot = definition.generationSlot();
        profile.targetRosterSize = definition.targetRosterSize();
        profile.country = definition.country();
    }

    /**
     * Name-based (version 3, MD5) UUID of the namespaced, lower-cased path, so equal paths give
     * equal ids across restarts and case does not matter.
     */
    private static UUID stableUuid(String path) {
        String key = (ID_NAMESPACE + path).toLowerCase(Locale.ROOT);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Progress snapshot for menus; both percentages round and clamp to 0..100.
     */
    public record BootstrapStatus(boolean complete, int activeGuilds, int targetGuilds,
                                   int independentHunters, int targetIndependentHunters) {
        /**
         * For example 150 of 200 guilds gives 75; a target of 0 or less reports 100.
         */
        public int guildPercent() {
            return targetGuilds <= 0 ? 100 : Math.min(100,
                    Math.max(0, (int) Math.round(activeGuilds * 100.0D / targetGuilds)));
        }

        /**
         * Same rounding as guildPercent: 105 of 420 independents gives 25.
         */
        public int independentPercent() {
            return targetIndependentHunters <= 0 ? 100 : Math.min(100,
                    Math.max(0, (int) Math.round(independentHunters * 100.0D
                            / targetIndependentHunters)));
        }
    }

    /**
     * Mutable per-server progress kept only in memory; resetTransientState discards it.
     */
    private static final class BootstrapState {
        /**
         * Definitions waiting for creation, consumed from the front by processGuildBatch.
         */
        final List<NpcGuildDefinition> pending = new ArrayList<>();
        /**
         * Normalized names already taken, shared across every guild seeded in this session so
         * generated names can avoid them.
         */
        final Set<String> usedHunterNames = new HashSet<>();
        /**
         * Count of non-retired definitions seen in initialize, reported as the status target.
         */
        int targetGuilds;
        int createdThisSession;
        int independentCreated;
        /**
         * Ticks since the last core-guild repair, counted only after completion.
         */
        int maintenanceTicks;
        boolean started;
        /**
         * Set by finalizeIfReady; switches tick to maintenance.
         */
        boolean complete;
    }
}
