package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.contact.CanonicalContactManager;
import com.welrebex.huntersociety.data.CanonicalContactRecord;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.guild.GuildAcquisitionManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.ranking.HunterSocietyLeaderboard;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class HunterSocietyHubService {

    /**
     * Builds the "view" tag for one guild's profile page. The same keys are written on both the
     * society-managed and unmanaged branches so the screen can read them without presence checks;
     * acquisition data is added only when the viewer operates another, society-managed guild.
     */
    private static void writeGuildProfile(CompoundTag root, ServerPlayer player, GuildData currentGuild,
                                          GuildSavedData slrData, HunterSocietySavedData societyData, String guildKey) {
        CompoundTag view = new CompoundTag();
        GuildData target = findGuildForProfile(guildKey, slrData);
        if (target == null) {
            view.putBoolean("found", false);
            view.putString("message", "Guild profile unavailable.");
            root.put("view", view);
            return;
        }
        SocietyGuildProfile gp = societyData.getProfile(target.id);
        view.putBoolean("found", true);
        view.putString("key", target.id.toString());
        view.putString("name", target.name == null ? "Unknown Guild" : target.name);
        view.putString("master", target.ownerName == null ? "Unknown" : target.ownerName);
        view.putInt("rank", findRank(target.id, slrData));
        view.putInt("level", target.level);
        view.putLong("xp", target.xp);
        view.putInt("clears", target.totalClears);
        view.putInt("hunterCount", target.hunters.size());
        view.putBoolean("ownGuild", currentGuild != null && currentGuild.id.equals(target.id));
        view.putBoolean("guildMaster", currentGuild != null && currentGuild.canOperate(player.getUUID()));
        view.putBoolean("societyManaged", gp != null);
        view.putString("country", gp != null && gp.country != null && !gp.country.isBlank() ? gp.country : "Unknown");
        if (gp != null) {
            view.putInt("reputation", gp.reputation);
            view.putLong("treasury", gp.treasury);
            view.putString("strategy", gp.strategy == null ? "BALANCED" : gp.strategy.name());
            view.putString("activity", gp.currentActivity == null ? "IDLE" : gp.currentActivity.name());
            view.putString("financialHealth", gp.financialHealth == null ? "STABLE" : gp.financialHealth.name());
            view.putLong("successfulRaids", gp.successfulRaids);
            view.putLong("eliteRaids", gp.eliteRaidSuccesses);
            view.putString("primaryNeed", gp.primaryRecruitmentNeed == null ? "Unknown" : gp.primaryRecruitmentNeed);
        } else {
            view.putInt("reputation", 50);
            view.putLong("treasury", 0L);
            view.putString("strategy", "UNKNOWN");
            view.putString("activity", "UNKNOWN");
            view.putString("financialHealth", "UNKNOWN");
            view.putLong("successfulRaids", target.totalClears);
            view.putLong("eliteRaids", 0L);
            view.putString("primaryNeed", "Unknown");
        }
        // Acquisition terms need both a buyer the player can operate and a society profile on the
        // target, since the former-master plan is read from that profile below.
        if (currentGuild != null && currentGuild.canOperate(player.getUUID()) && !currentGuild.id.equals(target.id) && gp != null) {
            GuildAcquisitionManager.AcquisitionView acquisition = GuildAcquisitionManager.viewForPlayer(
                    player, currentGuild, target, slrData, societyData);
            CompoundTag acq = new CompoundTag();
            acq.putBoolean("opportunity", acquisition.opportunity());
            acq.putBoolean("eligible", acquisition.buyerEligible());
            acq.putString("reason", acquisition.reason() == null ? "" : acquisition.reason());
            acq.putLong("valuation", acquisition.valuation());
            acq.putLong("suggestedOffer", acquisition.suggestedOffer());
            acq.putLong("daysRemaining", acquisition.opportunityDaysRemaining());
            acq.putBoolean("negotiating", acquisition.negotiating());
            acq.putString("status", acquisition.status() == null ? "none" : acquisition.status());
            acq.putLong("playerOffer", acquisition.playerOffer());
            acq.putLong("counterOffer", acquisition.counterOffer());
            acq.putInt("rounds", acquisition.rounds());
            acq.putString("formerMasterPlan", gp.acquisitionFormerMasterPlan == null ? "AUTO" : gp.acquisitionFormerMasterPlan);
            view.put("acquisition", acq);
        }
        // Scout entries are keyed by hunter id and kept only when the seller guild's name equals
        // the target's, because the market search is queried by name and may return hunters from
        // other guilds.
        java.util.Map<java.util.UUID, HunterTransferMarket.PlayerScoutEntry> scoutByHunter = new java.util.HashMap<>();
        if (currentGuild != null && currentGuild.canOperate(player.getUUID()) && !currentGuild.id.equals(target.id)) {
            for (HunterTransferMarket.PlayerScoutEntry entry : HunterTransferMarket.scoutForPlayer(
                    currentGuild, slrData, societyData, target.name)) {
                // target.name is dereferenced here, so this loop assumes the resolved guild has a
                // name; findGuildForProfile can still return a nameless guild when looked up by
                // UUID.
                if (target.name.equals(entry.sellerGuild())) scoutByHunter.put(entry.hunterId(), entry);
            }
        }
        // Only offers made by the viewer's own guild are indexed; if one hunter has several, the
        // last offer in the list replaces earlier ones.
        java.util.Map<java.util.UUID, TransferOffer> openByHunter = new java.util.HashMap<>();
        if (currentGuild != null) {
            for (TransferOffer offer : HunterTransferMarket.openOffersForGuild(currentGuild.id, societyData)) {
                if (offer.hunterId != null) openByHunter.put(offer.hunterId, offer);
            }
        }
        ListTag roster = new ListTag();
        for (GuildHunter hunter : target.hunters) {
            SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id);
            CompoundTag row = new CompoundTag();
            row.putString("key", hunter.id.toString());
            row.putString("name", hunter.name == null ? "Unknown Hunter" : hunter.name);
            row.putString("rank", hunter.rank == null ? "E" : hunter.rank);
            row.putString("class", hunter.hunterClass == null ? "Fighter" : hunter.hunterClass);
            GuildTeam assigned = target.getTeamForHunter(hunter.id);
            row.putString("team", assigned == null ? "Unassigned" : assigned.name);
            if (hp != null) {
                // Viewing the roster may fill in a missing NPC dossier; the saved data is marked
                // dirty only when that call reports a change, so plain viewing does not force a
                // save.
                if (com.welrebex.huntersociety.reputation.HunterReputationManager.ensureNpcDossier(hp)) {
                    societyData.setDirty();
                }
                row.putInt("level", hp.level);
                row.putLong("power", hp.power);
                row.putLong("value", hp.marketValue);
                row.putInt("publicRep", hp.publicReputation);
                row.putInt("professionalRep", hp.professionalReputation);
                row.putInt("reliability", hp.reliability);
                row.putString("country", hp.country == null || hp.country.isBlank() ? "Unknown" : hp.country);
                row.putString("status", hp.operationalState == null ? "IDLE" : hp.operationalState.name());
                putHealth(row, hp);
                row.putString("healthSeverity", healthSeverity(hp));
            } else {
                row.putInt("level", 0);
                row.putLong("power", 0L);
                row.putLong("value", 0L);
                row.putInt("publicRep", 50);
                row.putInt("professionalRep", 50);
                row.putInt("reliability", 50);
                row.putString("country", "Unknown");
                row.putString("status", hunter.status == null ? "IDLE" : hunter.status);
                putHealth(row, null);
                row.putString("healthSeverity", "UNKNOWN");
            }
            HunterTransferMarket.PlayerScoutEntry scout = scoutByHunter.get(hunter.id);
            if (scout != null) {
                row.putBoolean("scouted", true);
                row.putLong("ask", scout.estimatedAsk());
                row.putInt("fit", scout.fitScore());
                row.putInt("interest", scout.interestScore());
                row.putString("availability", scout.availability());
                row.putBoolean("transferable", scout.transferable());
            } else {
                row.putBoolean("scouted", false);
                // Unscouted hunters show an ask of at least 1, so a zero market value, or a hunter
                // with no profile whose value is 0, still displays a positive ask.
                row.putLong("ask", Math.max(1L, row.getLong("value")));
                row.putInt("fit", 0);
                row.putInt("interest", 0);
                // Reads the "ownGuild" flag already written above; hunters that are neither
                // scouted nor in the viewer's guild are shown as protected and not transferable.
                row.putString("availability", view.getBoolean("ownGuild") ? "YOUR GUILD" : "PROTECTED");
                row.putBoolean("transferable", false);
            }
            TransferOffer open = openByHunter.get(hunter.id);
            // An offer that has been indexed but is no longer open is treated as absent, and the
            // id and status are written as empty strings so the row keys stay consistent.
            if (open != null && open.isOpen()) {
                row.putString("negotiationId", open.shortId());
                row.putString("negotiationStatus", open.status == null ? "OPEN" : open.status.name());
                row.putLong("negotiationAmount", open.amount);
            } else {
                row.putString("negotiationId", "");
                row.putString("negotiationStatus", "");
            }
            roster.add(row);
        }
        view.put("hunters", roster);
        ListTag teams = new ListTag();
        for (GuildTeam team : target.teams) {
            CompoundTag teamRow = new CompoundTag();
            teamRow.putString("key", team.id.toString());
            teamRow.putString("name", team.name == null ? "Team" : team.name);
            teamRow.putInt("members", team.memberIds.size());
            long teamPower = 0L;
            int fit = 0;
            // Dead or unprofiled members add nothing. Each living member adds at least 1 power, so
            // three living members with power 0 give a team power of 3. A member counts as fit
            // only with no injury days left and a status other than INJURED.
            for (java.util.UUID id : team.memberIds) {
                SocietyHunterProfile hp = societyData.getHunterProfile(id);
                if (hp != null && hp.status != HunterLifeStatus.DEAD) {
                    teamPower += Math.max(1L, hp.power);
                    if (hp.injuryDaysRemaining <= 0 && hp.status != HunterLifeStatus.INJURED) fit++;
                }
            }
            teamRow.putLong("power", teamPower);
            teamRow.putInt("fit", fit);
            teamRow.putBoolean("deployed", target.getDeploymentForTeam(team.id) != null);
            teams.add(teamRow);
        }
        view.put("teams", teams);
        ListTag operations = new ListTag();
        // Shows at most the 12 most recent operations for the target guild.
        for (GuildOperationRecord op : societyData.recentOperations(target.id, 12)) operations.add(operationTag(op));
        view.put("operations", operations);
        root.put("view", view);
    }

    /**
     * Resolves a guild from free text: a UUID string looks up by id, otherwise an exact
     * case-insensitive name wins at once, and a substring match is used only when exactly one
     * guild contains the query. Null, blank or ambiguous input returns null, which the caller
     * shows as "Guild profile unavailable."
     */
    private static GuildData findGuildForProfile(String query, GuildSavedData slrData) {
        String raw = query == null ? "" : query.trim();
        if (raw.isBlank()) return null;
        // A string that parses as a UUID is treated as an id only; if no guild has that id, the
        // result is null and the name search is never tried.
        try {
            java.util.UUID id = java.util.UUID.fromString(raw);
            return slrData.getGuild(id);
        } catch (IllegalArgumentException ignored) {
        }
        GuildData partial = null;
        int partialMatches = 0;
        for (GuildData guild : slrData.allGuilds()) {
            if (guild.name == null) continue;
            // An exact match returns immediately even if earlier guilds already counted as partial
            // matches, so "Iron" picks the guild named "Iron" over "Iron Wolves".
            if (guild.name.equalsIgnoreCase(raw)) return guild;
            if (guild.name.toLowerCase(java.util.Locale.ROOT).contains(raw.toLowerCase(java.util.Locale.ROOT))) {
                partial = guild;
                partialMatches++;
            }
        }
        // Two or more partial hits count as ambiguous, so "wolf" matching both "Grey Wolf" and
        // "Wolf Pack" yields null rather than whichever was seen last.
        return partialMatches == 1 ? partial : null;
    }

    /**
     * Builds the ranking view from the top 50 guilds and top 50 hunters in the overworld snapshot.
     * Entries ranked beyond 50 are flagged as "Outside" so the screen can show them apart from the
     * list.
     */
    private static void writeRanking(CompoundTag root, ServerPlayer player, GuildData currentGuild, MinecraftServer server) {
        HunterSocietyLeaderboard.RankingSnapshot guildSnapshot = HunterSocietyLeaderboard.snapshot(server.overworld());
        HunterWorldLeaderboard.RankingSnapshot hunterSnapshot = HunterWorldLeaderboard.snapshot(server.overworld(), player);

        ListTag guildRows = new ListTag();
        for (HunterSocietyLeaderboard.RankedGuild ranked : guildSnapshot.top50()) {
            guildRows.add(rankingRow(ranked.rank(), ranked.guild(), currentGuild));
        }

        ListTag hunterRows = new ListTag();
        for (HunterWorldLeaderboard.RankedHunter ranked : hunterSnapshot.top50()) {
            CompoundTag row = new CompoundTag();
            row.putString("key", ranked.id().toString());
            row.putInt("rank", ranked.rank());
            row.putString("name", ranked.name());
            row.putString("hunterRank", ranked.hunterRank());
            row.putString("class", ranked.hunterClass());
            row.putString("country", ranked.country());
            row.putString("affiliation", ranked.affiliation());
            row.putInt("level", ranked.level());
            row.putLong("power", ranked.power());
            row.putLong("points", ranked.points());
            row.putBoolean("canonical", ranked.canonical());
            row.putBoolean("nation", ranked.nationalLevel());
            row.putBoolean("player", ranked.player());
            hunterRows.add(row);
        }

        CompoundTag view = new CompoundTag();
        view.put("rows", guildRows);
        // The guild rows are written under both "rows" and "guildRows". The second key gets a
        // copy, so the two keys do not share one ListTag instance in the tree.
        view.put("guildRows", guildRows.copy());
        view.put("hunterRows", hunterRows);
        view.putInt("totalGuilds", guildSnapshot.totalGuilds());
        view.putInt("totalHunters", hunterSnapshot.totalHunters());
        if (currentGuild != null) {
            // Own guild rank is computed from the current saved data, not from the snapshot, and
            // the same value is written under both the "ownGuild*" and "own*" key sets.
            int guildRank = findRank(currentGuild.id, GuildSavedData.get(server.overworld()));
            view.putInt("ownGuildRank", guildRank);
            view.putString("ownGuildName", currentGuild.name);
            view.putBoolean("ownGuildOutside", guildRank > 50);
            view.putInt("ownRank", guildRank);
            view.putString("ownName", currentGuild.name);
            view.putBoolean("ownOutside", guildRank > 50);
        }
        HunterWorldLeaderboard.RankedHunter playerEntry = hunterSnapshot.playerEntry();
        if (playerEntry != null) {
            view.putInt("ownHunterRank", hunterSnapshot.playerRank());
            view.putString("ownHunterName", playerEntry.name());
            view.putString("ownHunterAwakeningRank", playerEntry.hunterRank());
            view.putString("ownHunterClass", playerEntry.hunterClass());
            view.putLong("ownHunterPower", playerEntry.power());
            view.putBoolean("ownHunterNation", playerEntry.nationalLevel());
            view.putBoolean("ownHunterOutside", hunterSnapshot.playerRank() > 50);
        }
        root.put("view", view);
    }


    /**
     * Lists only contacts recorded on the player's profile, in the order sortedContacts returns. A
     * contact whose hunter profile is gone still appears, using its stored name and placeholder
     * fields.
     */
    private static void writeContacts(CompoundTag root, SocietyPlayerProfile playerProfile, HunterSocietySavedData societyData) {
        CompoundTag view = new CompoundTag();
        ListTag rows = new ListTag();
        for (CanonicalContactRecord contact : CanonicalContactManager.sortedContacts(playerProfile)) {
            SocietyHunterProfile hunter = societyData.getHunterProfile(contact.hunterId);
            CompoundTag row = new CompoundTag();
            row.putString("key", contact.hunterId.toString());
            row.putString("name", hunter != null && hunter.name != null && !hunter.name.isBlank() ? hunter.name : contact.hunterName);
            row.putString("rank", hunter != null && hunter.rank != null ? hunter.rank : "?");
            row.putString("class", hunter != null && hunter.hunterClass != null ? hunter.hunterClass : "Unknown");
            row.putString("country", hunter != null && hunter.country != null ? hunter.country : "");
            row.putString("guild", hunter != null && hunter.canonicalGuildName != null ? hunter.canonicalGuildName : "");
            row.putString("relation", CanonicalContactManager.displayTier(contact.relationTier));
            row.putString("relationKey", contact.relationTier == null ? "ACQUAINTANCE" : contact.relationTier);
            // Encounter and shared-operation counts are clamped to zero, so negative stored values
            // are never shown.
            row.putInt("encounters", Math.max(0, contact.encounters));
            row.putInt("sharedOperations", Math.max(0, contact.sharedOperations));
            row.putLong("firstEncounterCycle", contact.firstEncounterCycle);
            row.putLong("lastEncounterCycle", contact.lastEncounterCycle);
            // Focus and rarity come from the displayed name, which is the live profile name when
            // one is set and the stored contact name otherwise.
            row.putString("focus", CanonicalContactManager.focusFor(row.getString("name")));
            row.putString("rarity", CanonicalContactManager.rarityFor(row.getString("name")));
            row.putString("nextStep", hunter == null
                    ? "This contact is no longer present in the current Society data."
                    : CanonicalContactManager.nextStepHint(playerProfile, hunter, contact));
            // A contact with no hunter profile counts as alive; only a profile explicitly marked
            // DEAD shows as dead. Status fields below are written only when a profile exists.
            row.putBoolean("alive", hunter == null || hunter.status != com.welrebex.huntersociety.data.HunterLifeStatus.DEAD);
            if (hunter != null) {
                row.putString("status", hunter.status == null ? "ACTIVE" : hunter.status.name());
                row.putString("operationalState", hunter.operationalState == null ? "IDLE" : hunter.operationalState.name());
                row.putBoolean("nationalLevel", hunter.nationalLevel);
                row.putInt("worldRank", Math.max(0, hunter.canonicalWorldRank));
            }
            ListTag history = new ListTag();
            for (CanonicalContactRecord.HistoryEntry entry : contact.history()) {
                CompoundTag h = new CompoundTag();
                h.putLong("cycle", entry.cycle());
                h.putString("text", entry.text());
                history.add(h);
            }
            row.put("history", history);
            rows.add(row);
        }
        view.put("rows", rows);
        view.putInt("contactCount", rows.size());
        view.putString("policy", "Contacts are created by real encounters and shared operations, not by the ranking list.");
        root.put("view", view);
    }

    /**
     * The guild name doubles as the row key, so two guilds with the same name share a key; the
     * UUID is carried separately in "guildId".
     */
    private static CompoundTag rankingRow(int rank, GuildData guild, GuildData currentGuild) {
        CompoundTag row = new CompoundTag();
        row.putString("key", guild.name);
        row.putString("guildId", guild.id.toString());
        row.putInt("rank", rank);
        row.putString("name", guild.name);
        row.putInt("level", guild.level);
        row.putInt("clears", guild.totalClears);
        row.putInt("hunters", guild.hunters.size());
        row.putBoolean("own", currentGuild != null && currentGuild.id.equals(guild.id));
        return row;
    }

}
