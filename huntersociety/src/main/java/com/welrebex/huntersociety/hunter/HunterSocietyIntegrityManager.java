/*
 * Keeps the guild rosters in GuildSavedData consistent with the hunter profiles and transfer
 * offers in HunterSocietySavedData, both read from the overworld. reconcile runs at server start
 * and then from tick roughly every 1200 game ticks, using one shared static timestamp. It works in
 * three ordered passes: roster cleanup, then per-profile repairs plus affiliation reconciliation,
 * then cancelling open transfer offers that point at dead or missing hunters or guilds. Repairs
 * are tallied in a mutable counter object and frozen into an IntegrityReport, and each store is
 * marked dirty only when it changed. audit counts violations over the same data without changing
 * it, and runtimeDiagnostics self-tests the injured-return check across a save and load round
 * trip.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.HunterSociety;
import com.welrebex.huntersociety.combat.HunterCombatAIManager;
import com.welrebex.huntersociety.data.HunterAffiliationStatus;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.economy.GuildEconomyRules;
import com.welrebex.huntersociety.equipment.HunterEquipmentManager;
import com.welrebex.huntersociety.presence.HunterPresenceManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;

/**
 * Startup and periodic reconciliation for cross-system Hunter Society data.  It checks
 * SLR guild rosters against Hunter Society profiles and repairs invalid combinations.
 */
public final class HunterSocietyIntegrityManager {
    /**
     * Minimum gap in game ticks between periodic passes; 1200 ticks is one minute at the standard
     * 20 ticks per second.
     */
    private static final long RECONCILE_INTERVAL_TICKS = 1_200L;
    /**
     * Overworld game time of the last periodic pass, shared by all callers; Long.MIN_VALUE means
     * no pass is recorded yet, so the next tick reconciles immediately.
     */
    private static long lastReconcileTick = Long.MIN_VALUE;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HunterSocietyIntegrityManager() {
    }

    /**
     * Clears the timer before the startup pass; that pass records no tick, so the first call to
     * tick afterwards runs a second, periodic pass and starts the interval from there.
     */
    public static void onServerStarted(MinecraftServer server) {
        lastReconcileTick = Long.MIN_VALUE;
        if (server != null) {
            reconcile(server, true);
        }
    }

    /**
     * Throttles reconcile using overworld game time rather than a counter of its own.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Skips only when a pass is recorded, time has not gone backwards and fewer than 1200
        // ticks have passed. Example: last pass at 5000 and now 6100 gives 1100 and skips; at 6200
        // the gap is 1200 and a pass runs. If now is below the recorded tick, as after game time
        // is set back, the pass runs at once.
        if (lastReconcileTick != Long.MIN_VALUE && now >= lastReconcileTick && now - lastReconcileTick < RECONCILE_INTERVAL_TICKS) {
            return;
        }
        // Recorded before reconciling, so the next interval counts from the start of this pass.
        lastReconcileTick = now;
        reconcile(server, false);
    }

    /**
     * Runs the three passes in a fixed order: roster cleanup first, so that profile and
     * affiliation repairs see deduplicated rosters, and transfer checks last, after hunters and
     * guilds have been repaired. startupPass only feeds the logging condition at the end. Returns
     * the counters of what changed, or EMPTY for a null server.
     */
    public static IntegrityReport reconcile(MinecraftServer server, boolean startupPass) {
        if (server == null) {
            return IntegrityReport.EMPTY;
        }

        // Both stores are looked up on the overworld, the same level tick uses for its clock.
        ServerLevel level = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(level);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
        MutableReport report = new MutableReport();

        // One flag per store, so only a store that actually changed is marked for saving.
        boolean slrDirty = false;
        boolean societyDirty = false;

        // Pass 1: roster cleanup, both within each guild and across every SLR guild.
        Map<UUID, List<Membership>> memberships = new HashMap<>();
        for (GuildData guild : slrData.allGuilds()) {
            if (guild == null || guild.hunters == null) continue;
            // Ids already kept in this guild; the first entry for an id stays and later ones in
            // the same guild are dropped.
            Set<UUID> localSeen = new HashSet<>();
            // Entries to drop are gathered and removed after the loop, so guild.hunters is not
            // modified while it is being iterated.
            List<GuildHunter> remove = new ArrayList<>();
            for (GuildHunter hunter : guild.hunters) {
                // An entry with no id cannot be matched to a profile and is dropped.
                if (hunter == null || hunter.id == null) {
                    remove.add(hunter);
                    report.invalidRosterEntriesRemoved++;
                    continue;
                }
                if (!localSeen.add(hunter.id)) {
                    remove.add(hunter);
                    report.duplicateRosterEntriesRemoved++;
                    continue;
                }
                // A hunter without a profile is kept unchanged; the dead, external and identity
                // checks below apply only when a profile exists.
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                if (profile != null && profile.status == HunterLifeStatus.DEAD) {
                    remove.add(hunter);
                    report.deadRosterEntriesRemoved++;
                    continue;
                }
                if (profile != null && profile.affiliationStatus == HunterAffiliationStatus.EXTERNAL) {
                    // An external hunter must not stay on a guild roster.
                    remove.add(hunter);
                    report.affiliationRepairs++;
                    societyDirty = true;
                    continue;
                }
                if (profile != null) {
                    // Profile values are normalized first, so the roster gets the canonical
                    // spelling. The comparison ignores case: a roster rank of "c" against profile
                    // rank "C" is left alone, while a profile rank of "SS" normalizes to "E" and
                    // overwrites a roster "S".
                    String rank = normalizeRank(profile.rank);
                    String hunterClass = normalizeClass(profile.hunterClass);
                    if (!rank.equalsIgnoreCase(safe(hunter.rank))) {
                        hunter.rank = rank;
                        report.rosterIdentityRepairs++;
                        slrDirty = true;
                    }
                    if (!hunterClass.equalsIgnoreCase(safe(hunter.hunterClass))) {
                        hunter.hunterClass = hunterClass;
                        report.rosterIdentityRepairs++;
                        slrDirty = true;
                    }
                }
                // Only entries that passed every check above reach this point, so removed entries
                // never take part in the cross-guild step.
                memberships.computeIfAbsent(hunter.id, ignored -> new ArrayList<>()).add(new Membership(guild, hunter));
            }
            if (!remove.isEmpty()) {
                // Team membership is cleared by id before entries leave the roster; entries
                // without an id are skipped for this step.
                for (GuildHunter hunter : remove) {
                    if (hunter != null && hunter.id != null) {
                        guild.removeHunterFromAllTeams(hunter.id);
                    }
                }
                guild.hunters.removeAll(remove);
                // After removal, team member lists are pruned and deployment status recomputed so
                // teams and deployments stop referring to hunters that left the roster.
                guild.pruneTeamMembers();
                guild.reconcileHunterDeploymentStatus();
                slrDirty = true;
            }
        }

        // A hunter listed in more than one guild keeps exactly one membership, chosen by
        // chooseMembership, and is removed from every other guild.
        for (Map.Entry<UUID, List<Membership>> entry : memberships.entrySet()) {
            List<Membership> list = entry.getValue();
            if (list.size() <= 1) continue;
            SocietyHunterProfile profile = societyData.getHunterProfile(entry.getKey());
            Membership keep = chooseMembership(profile, list);
            for (Membership membership : list) {
                if (membership == keep) continue;
                GuildData guild = membership.guild();
                UUID hunterId = entry.getKey();
                guild.removeHunterFromAllTeams(hunterId);
                // Removes every entry with this id from the losing guild, then repairs its teams
                // and deployment status as the per-guild step does.
                guild.hunters.removeIf(h -> h != null && hunterId.equals(h.id));
                guild.pruneTeamMembers();
                guild.reconcileHunterDeploymentStatus();
                report.crossGuildDuplicatesRemoved++;
                slrDirty = true;
            }
        }

        // Pass 2: profile-scoped invariants.
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            // Profiles without an id are skipped and not counted as checked.
            if (profile == null || profile.hunterId == null) continue;
            report.profilesChecked++;

            // Bounds and null enums are fixed first so the later checks compare against valid
            // values.
            if (repairScalarBounds(profile)) {
                report.profileStateRepairs++;
                societyDirty = true;
            }

            // Profiles whose economyVersion is below 3 get their economics recalculated by
            // GuildEconomyRules.
            if (profile.economyVersion < 3) {
                GuildEconomyRules.refreshHunterEconomics(profile);
                report.economyRepairs++;
                societyDirty = true;
            }

            // Dead hunters get only affiliation recovery, presence clearing and state
            // normalization; the continue below skips the power, loadout and combat repairs
            // applied to living hunters.
            if (profile.status == HunterLifeStatus.DEAD) {
                // A dead free agent with no guild id but a recorded former guild is linked back to
                // that guild when a guild of that name still exists, matched ignoring case.
                if (profile.affiliationStatus == HunterAffiliationStatus.FREE_AGENT
                        && profile.slrGuildId == null
                        && profile.formerGuildName != null
                        && !profile.formerGuildName.isBlank()) {
                    GuildData former = findGuildByName(slrData, profile.formerGuildName);
                    if (former != null) {
                        profile.slrGuildId = former.id;
                        profile.affiliationStatus = HunterAffiliationStatus.GUILD_MEMBER;
                        report.deadAffiliationsRecovered++;
                        societyDirty = true;
                    }
                }
                // Any leftover presence data on a dead hunter, whether an anchor, an entity,
                // ambient presence, a group or an expiry tick, is cleared through
                // HunterPresenceManager.
                if (profile.presenceAnchored
                        || profile.presenceEntityId != null
                        || profile.presenceAmbient
                        || profile.presenceGroupId != null
                        || profile.presenceExpiresTick != 0L) {
                    HunterPresenceManager.clearProfile(server, profile);
                    report.stalePresenceCleared++;
                    societyDirty = true;
                }
                if (HunterStateManager.normalize(profile)) {
                    report.profileStateRepairs++;
                    societyDirty = true;
                }
                continue;
            }

            // Read before HunterStateManager.normalize runs, so the presence decision below uses
            // the profile's state as loaded.
            boolean returningFromRaid = isInjuredReturnInProgress(profile);
            if (HunterStateManager.normalize(profile)) {
                report.profileStateRepairs++;
                societyDirty = true;
            }
            // An injured hunter who is not in an injured return keeps no anchored or spawned
            // presence.
            if (profile.injuryDaysRemaining > 0
                    && !returningFromRaid
                    && (profile.presenceAnchored || profile.presenceEntityId != null)) {
                HunterPresenceManager.clearProfile(server, profile);
                report.stalePresenceCleared++;
                societyDirty = true;
            }
            // An external hunter must not point at a guild, so its guild id is dropped.
            if (profile.affiliationStatus == HunterAffiliationStatus.EXTERNAL && profile.slrGuildId != null) {
                profile.slrGuildId = null;
                report.affiliationRepairs++;
                societyDirty = true;
            }

            // The power model counts as broken when awakening power or power is not positive, or
            // the ceiling sits below awakening power; the awakening model is rebuilt before power
            // is recalculated from it.
            boolean powerModelInvalid = profile.awakeningPower <= 0L
                    || profile.powerCeiling < profile.awakeningPower
                    || profile.power <= 0L;
            if (powerModelInvalid) {
                HunterProgressionRules.ensureAwakeningPowerModel(profile);
                HunterProgressionRules.recalculatePower(profile);
                report.powerModelRepairs++;
                societyDirty = true;
            }
            // ensureLoadout and ensureCombatProfile report through their return value whether they
            // changed the profile, and only then is a repair counted.
            if (HunterEquipmentManager.ensureLoadout(profile)) {
                report.loadoutRepairs++;
                societyDirty = true;
            }
            if (HunterCombatAIManager.ensureCombatProfile(profile)) {
                report.combatProfileRepairs++;
                societyDirty = true;
            }
        }

        // Runs after all profile repairs, so affiliations are reconciled against cleaned rosters
        // and profiles; the returned number of changes is added to the affiliation repairs.
        int affiliationChanges = HunterProfileBootstrap.reconcileAffiliations(slrData, societyData, societyData.getSimulationCycle());
        if (affiliationChanges > 0) {
            report.affiliationRepairs += affiliationChanges;
            societyDirty = true;
        }

        // Pass 3: market and recruitment offers depend on independently valid hunters/guilds.
        for (TransferOffer offer : societyData.allTransferOffers()) {
            // Only open offers are checked; closed ones are left as they are.
            if (offer == null || !offer.isOpen()) continue;
            SocietyHunterProfile hunter = offer.hunterId == null ? null : societyData.getHunterProfile(offer.hunterId);
            boolean invalidHunter = hunter == null || hunter.status == HunterLifeStatus.DEAD;
            boolean invalidBuyer = offer.buyerGuildId == null || slrData.getGuild(offer.buyerGuildId) == null;
            boolean invalidSeller = offer.sellerGuildId == null || slrData.getGuild(offer.sellerGuildId) == null;
            if (invalidHunter || invalidBuyer || invalidSeller) {
                offer.status = TransferOfferStatus.CANCELLED;
                // When the hunter and a guild are both invalid, the hunter reason is the one
                // recorded.
                offer.lastAction = invalidHunter ? "cancelled_integrity_hunter_unavailable" : "cancelled_integrity_missing_guild";
                report.transferOffersCancelled++;
                societyDirty = true;
            }
        }

        if (slrDirty) slrData.markDirty();
        if (societyDirty) societyData.setDirty();

        IntegrityReport immutable = report.freeze();
        // A summary is logged only when this pass repaired something; the affiliation figure in
        // the log adds recovered dead affiliations to the other affiliation repairs.
        if ((startupPass || immutable.totalRepairs() > 0) && immutable.totalRepairs() > 0) {
            HunterSociety.LOGGER.info(
                    "Hunter Society integrity reconcile: {} profile(s) checked, {} repair(s) [dead roster {}, duplicate/invalid roster {}, identity {}, state {}, presence {}, affiliation {}, power {}, economy {}, loadout {}, combat {}, transfers {}].",
                    immutable.profilesChecked(),
                    immutable.totalRepairs(),
                    immutable.deadRosterEntriesRemoved(),
                    immutable.duplicateRosterRepairs(),
                    immutable.rosterIdentityRepairs(),
                    immutable.profileStateRepairs(),
                    immutable.stalePresenceCleared(),
                    immutable.affiliationRepairs() + immutable.deadAffiliationsRecovered(),
                    immutable.powerModelRepairs(),
                    immutable.economyRepairs(),
                    immutable.loadoutRepairs(),
                    immutable.combatProfileRepairs(),
                    immutable.transferOffersCancelled());
        }
        return immutable;
    }

    /**
     * Walks the same rosters, profiles and offers as reconcile and counts violations without
     * changing or marking anything. Returns all zeros for a null server.
     */
    public static IntegrityAudit audit(MinecraftServer server) {
        if (server == null) {
            return new IntegrityAudit(0, 0, 0, 0, 0, 0);
        }
        ServerLevel level = server.overworld();
        GuildSavedData slrData = GuildSavedData.get(level);
        HunterSocietySavedData societyData = HunterSocietySavedData.get(level);
        int deadInRoster = 0;
        int duplicateMemberships = 0;
        int stateViolations = 0;
        int presenceViolations = 0;
        int affiliationViolations = 0;
        int transferViolations = 0;
        Map<UUID, Integer> rosterCounts = new HashMap<>();
        // Every id that appears on any roster, used below to catch guild members missing from all
        // rosters.
        Set<UUID> actualRosterIds = new HashSet<>();
        for (GuildData guild : slrData.allGuilds()) {
            Set<UUID> local = new HashSet<>();
            for (GuildHunter hunter : guild.hunters) {
                // Null entries and entries without an id are counted with the duplicate
                // memberships.
                if (hunter == null || hunter.id == null) {
                    duplicateMemberships++;
                    continue;
                }
                if (!local.add(hunter.id)) duplicateMemberships++;
                rosterCounts.merge(hunter.id, 1, Integer::sum);
                actualRosterIds.add(hunter.id);
                SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
                if (profile != null && profile.status == HunterLifeStatus.DEAD) {
                    deadInRoster++;
                }
            }
        }
        // An id found on n roster entries adds n - 1; a hunter listed once in each of three guilds
        // adds 2.
        for (int count : rosterCounts.values()) {
            if (count > 1) {
                duplicateMemberships += count - 1;
            }
        }
        for (SocietyHunterProfile profile : societyData.allHunterProfiles()) {
            // A profile without an id counts as a state violation here, while reconcile simply
            // skips it.
            if (profile == null || profile.hunterId == null) {
                stateViolations++;
                continue;
            }
            // Same bounds as repairScalarBounds uses for fatigue, reputation, potential and level.
            if (profile.combatFatigue < 0
                    || profile.combatFatigue > 100
                    || profile.publicReputation < 0
                    || profile.publicReputation > 100
                    || profile.potential < 1
                    || profile.potential > 100
                    || profile.level < 1
                    || profile.level > 100) {
                stateViolations++;
            }
            if (profile.status == HunterLifeStatus.DEAD) {
                // A dead hunter must have no injury days left and be IDLE.
                if (profile.injuryDaysRemaining != 0 || profile.operationalState != HunterOperationalState.IDLE) {
                    stateViolations++;
                }
                if (profile.presenceAnchored || profile.presenceEntityId != null || profile.presenceAmbient) {
                    presenceViolations++;
                }
            } else {
                // A living hunter with injury days must be INJURED and either RECOVERING or in an
                // injured return; for example, INJURED with 2 days and RETURNING without a
                // recorded world activity is a violation.
                if (profile.injuryDaysRemaining > 0 && (profile.status != HunterLifeStatus.INJURED
                        || (profile.operationalState != HunterOperationalState.RECOVERING
                        && !isInjuredReturnInProgress(profile)))) {
                    stateViolations++;
                }
                if (profile.status == HunterLifeStatus.INJURED && profile.injuryDaysRemaining <= 0) {
                    stateViolations++;
                }
                if (profile.affiliationStatus == HunterAffiliationStatus.EXTERNAL && profile.slrGuildId != null) {
                    affiliationViolations++;
                }
                // A guild member whose id is on no roster at all counts; the check does not
                // require the roster to belong to the guild named by slrGuildId.
                if (profile.affiliationStatus == HunterAffiliationStatus.GUILD_MEMBER
                        && profile.slrGuildId != null
                        && !actualRosterIds.contains(profile.hunterId)) {
                    affiliationViolations++;
                }
            }
        }
        // Same conditions as pass 3 of reconcile, so each offer counted here would be cancelled
        // there.
        for (TransferOffer offer : societyData.allTransferOffers()) {
            if (offer == null || !offer.isOpen()) continue;
            SocietyHunterProfile hunter = offer.hunterId == null ? null : societyData.getHunterProfile(offer.hunterId);
            if (hunter == null || hunter.status == HunterLifeStatus.DEAD
                    || offer.buyerGuildId == null || slrData.getGuild(offer.buyerGuildId) == null
                    || offer.sellerGuildId == null || slrData.getGuild(offer.sellerGuildId) == null) {
                transferViolations++;
            }
        }
        return new IntegrityAudit(
                deadInRoster,
                duplicateMemberships,
                stateViolations,
                presenceViolations,
                affiliationViolations,
                transferViolations);
    }

    /**
     * Builds a throwaway injured, independent, returning hunter with a recorded world activity and
     * returns how many of four checks on it passed.
     */
    public static RuntimeDiagnostics runtimeDiagnostics() {
        SocietyHunterProfile profile = new SocietyHunterProfile(UUID.randomUUID(), null,
                "Self-Test Hunter", "C", "Fighter");
        profile.markIndependent();
        profile.status = HunterLifeStatus.INJURED;
        profile.injuryDaysRemaining = 2;
        profile.operationalState = HunterOperationalState.RETURNING;
        profile.independentActivityGroupId = UUID.randomUUID();
        profile.independentActivityGateId = UUID.randomUUID();
        profile.independentActivityStartedTick = 100L;
        profile.independentActivityDueTick = 200L;

        int passed = 0;
        if (isInjuredReturnInProgress(profile)) passed++;
        // Round-trips the profile through save and load to check that the injured-return fields
        // are persisted.
        SocietyHunterProfile restored = SocietyHunterProfile.load(profile.save());
        if (isInjuredReturnInProgress(restored)) passed++;
        // With the world activity cleared, the still-injured hunter is expected to be RECOVERING
        // and no longer count as returning.
        restored.clearIndependentWorldActivity();
        restored.releaseToIdleIfNotInjured();
        if (restored.operationalState == HunterOperationalState.RECOVERING) passed++;
        if (!isInjuredReturnInProgress(restored)) passed++;
        return new RuntimeDiagnostics(passed, 4);
    }

    /**
     * An injured hunter who is returning while an independent world activity is still recorded.
     * Such a hunter keeps its presence during reconciliation.
     */
    private static boolean isInjuredReturnInProgress(SocietyHunterProfile profile) {
        // False for a null profile; all three conditions must hold, so a RETURNING hunter with
        // zero injury days does not count.
        return profile != null
                && profile.injuryDaysRemaining > 0
                && profile.operationalState == HunterOperationalState.RETURNING
                && profile.hasIndependentWorldActivity();
    }

    /**
     * Clamps level and potential to 1..100, fatigue, reputation and equipment quality to 0..100
     * and equipment tier to 0..6, and fills null enums, returning whether any field changed.
     * Example: level 0 becomes 1 and fatigue 140 becomes 100. A null affiliation becomes
     * GUILD_MEMBER if a guild id is set and FREE_AGENT otherwise.
     */
    private static boolean repairScalarBounds(SocietyHunterProfile profile) {
        boolean changed = false;
        int level = Math.max(1, Math.min(100, profile.level));
        int potential = Math.max(1, Math.min(100, profile.potential));
        int fatigue = Math.max(0, Math.min(100, profile.combatFatigue));
        int reputation = Math.max(0, Math.min(100, profile.publicReputation));
        int tier = Math.max(0, Math.min(6, profile.equipmentTier));
        int quality = Math.max(0, Math.min(100, profile.equipmentQuality));
        if (profile.level != level) { profile.level = level; changed = true; }
        if (profile.potential != potential) { profile.potential = potential; changed = true; }
        if (profile.combatFatigue != fatigue) { profile.combatFatigue = fatigue; changed = true; }
        if (profile.publicReputation != reputation) { profile.publicReputation = reputation; changed = true; }
        if (profile.equipmentTier != tier) { profile.equipmentTier = tier; changed = true; }
        if (profile.equipmentQuality != quality) { profile.equipmentQuality = quality; changed = true; }
        if (profile.operationalState == null) { profile.operationalState = HunterOperationalState.IDLE; changed = true; }
        if (profile.status == null) { profile.status = HunterLifeStatus.ACTIVE; changed = true; }
        if (profile.affiliationStatus == null) {
            profile.affiliationStatus = profile.slrGuildId == null ? HunterAffiliationStatus.FREE_AGENT : HunterAffiliationStatus.GUILD_MEMBER;
            changed = true;
        }
        return changed;
    }

    /**
     * Prefers the membership in the guild the profile names; otherwise, or when none matches,
     * keeps the guild whose id sorts first as a string, so the choice is the same on every run.
     * The sort reorders the caller's list in place.
     */
    private static Membership chooseMembership(SocietyHunterProfile profile, List<Membership> memberships) {
        if (profile != null && profile.slrGuildId != null) {
            for (Membership membership : memberships) {
                if (profile.slrGuildId.equals(membership.guild().id)) return membership;
            }
        }
        memberships.sort(Comparator.comparing((Membership m) -> m.guild().id.toString()));
        return memberships.get(0);
    }

    /**
     * Returns the first guild in allGuilds order whose name equals the given name ignoring case;
     * the search name is trimmed, the guild names are not. Null or blank input returns null.
     */
    private static GuildData findGuildByName(GuildSavedData data, String guildName) {
        if (guildName == null || guildName.isBlank()) return null;
        for (GuildData guild : data.allGuilds()) {
            if (guild != null && guild.name != null && guild.name.equalsIgnoreCase(guildName.trim())) {
                return guild;
            }
        }
        return null;
    }

    /**
     * Maps a rank to S, A, B, C, D or E, trimming and ignoring case; anything else, including null
     * and blank, becomes E. Example: " b " gives B.
     */
    private static String normalizeRank(String value) {
        return switch (safe(value).trim().toUpperCase(Locale.ROOT)) {
            case "S" -> "S";
            case "A" -> "A";
            case "B" -> "B";
            case "C" -> "C";
            case "D" -> "D";
            default -> "E";
        };
    }

    /**
     * Maps a class to its capitalized form, trimming and ignoring case, so "MAGE" gives Mage;
     * unknown, null or blank values become Fighter.
     */
    private static String normalizeClass(String value) {
        return switch (safe(value).trim().toLowerCase(Locale.ROOT)) {
            case "tanker" -> "Tanker";
            case "assassin" -> "Assassin";
            case "mage" -> "Mage";
            case "ranger" -> "Ranger";
            case "healer" -> "Healer";
            default -> "Fighter";
        };
    }

    /**
     * Turns null into an empty string so trimming, switching and comparing never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Pairs a guild with one of its roster entries, gathered in pass 1 for the cross-guild check.
     */
    private record Membership(GuildData guild, GuildHunter hunter) {
    }

    /**
     * Counters incremented while reconcile runs; freeze copies them into the immutable report.
     */
    private static final class MutableReport {
        int profilesChecked;
        int invalidRosterEntriesRemoved;
        int duplicateRosterEntriesRemoved;
        int crossGuildDuplicatesRemoved;
        int deadRosterEntriesRemoved;
        int rosterIdentityRepairs;
        int profileStateRepairs;
        int stalePresenceCleared;
        int affiliationRepairs;
        int deadAffiliationsRecovered;
        int powerModelRepairs;
        int economyRepairs;
        int loadoutRepairs;
        int combatProfileRepairs;
        int transferOffersCancelled;

        /**
         * Arguments follow the record's component order, so a new counter must be added at the
         * same position in both.
         */
        IntegrityReport freeze() {
            return new IntegrityReport(
                    profilesChecked,
                    invalidRosterEntriesRemoved,
                    duplicateRosterEntriesRemoved,
                    crossGuildDuplicatesRemoved,
                    deadRosterEntriesRemoved,
                    rosterIdentityRepairs,
                    profileStateRepairs,
                    stalePresenceCleared,
                    affiliationRepairs,
                    deadAffiliationsRecovered,
                    powerModelRepairs,
                    economyRepairs,
                    loadoutRepairs,
                    combatProfileRepairs,
                    transferOffersCancelled);
        }
    }

    /**
     * Per-pass repair counters; profilesChecked counts inspected profiles and is not a repair.
     */
    public record IntegrityReport(
            int profilesChecked,
            int invalidRosterEntriesRemoved,
            int duplicateRosterEntriesRemoved,
            int crossGuildDuplicatesRemoved,
            int deadRosterEntriesRemoved,
            int rosterIdentityRepairs,
            int profileStateRepairs,
            int stalePresenceCleared,
            int affiliationRepairs,
            int deadAffiliationsRecovered,
            int powerModelRepairs,
            int economyRepairs,
            int loadoutRepairs,
            int combatProfileRepairs,
            int transferOffersCancelled
    ) {
        /**
         * Returned when reconcile gets a null server.
         */
        private static final IntegrityReport EMPTY = new IntegrityReport(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * Groups the three roster removal kinds that the log reports as one duplicate or invalid
         * figure.
         */
        public int duplicateRosterRepairs() {
            return invalidRosterEntriesRemoved + duplicateRosterEntriesRemoved + crossGuildDuplicatesRemoved;
        }

        /**
         * Sums every counter except profilesChecked; for example 2 dead roster removals plus 3
         * identity repairs give 5.
         */
        public int totalRepairs() {
            return invalidRosterEntriesRemoved + duplicateRosterEntriesRemoved + crossGuildDuplicatesRemoved
                    + deadRosterEntriesRemoved + rosterIdentityRepairs + profileStateRepairs + stalePresenceCleared
                    + affiliationRepairs + deadAffiliationsRecovered + powerModelRepairs + economyRepairs
                    + loadoutRepairs + combatProfileRepairs + transferOffersCancelled;
        }
    }

    /**
     * Violation counts from audit, one per category.
     */
    public record IntegrityAudit(
            int deadRosterEntries,
            int duplicateRosterEntries,
            int stateViolations,
            int presenceViolations,
            int affiliationViolations,
            int transferViolations
    ) {
        /**
         * Total over all categories; zero means audit found nothing.
         */
        public int violations() {
            return deadRosterEntries + duplicateRosterEntries + stateViolations + presenceViolations
                    + affiliationViolations + transferViolations;
        }
    }

    public record RuntimeDiagnostics(int passed, int total) {
        /**
         * True when every check run by runtimeDiagnostics passed, for example 4 of 4.
         */
        public boolean allPassed() {
            return passed == total;
        }
    }
}
