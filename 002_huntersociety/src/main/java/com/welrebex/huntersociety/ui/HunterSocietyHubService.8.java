package com.welrebex.huntersociety.ui;

import com.welrebex.huntersociety.data.GuildEconomyAccount;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.GuildOperationRecord;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;
import com.welrebex.huntersociety.data.TransferOffer;
import com.welrebex.huntersociety.data.TransferOfferStatus;
import com.welrebex.huntersociety.economy.GuildTreasuryManager;
import com.welrebex.huntersociety.market.HunterTransferMarket;
import com.welrebex.huntersociety.market.PlayerGuildFunds;
import com.welrebex.huntersociety.presence.HunterAppearanceResolver;
import com.welrebex.huntersociety.ranking.HunterWorldLeaderboard;
import com.welrebex.huntersociety.reputation.HunterReputationManager;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;
import net.solocraft.guild.GuildSavedData;
import net.solocraft.guild.GuildTeam;

public final class HunterSocietyHubService {
    /**
     * Builds one negotiation row for the transfer screen. Booleans are computed from the viewer's
     * side, so the same offer yields different rows for buyer, seller and a null viewer.
     */
    private static CompoundTag writeTransferOfferRow(TransferOffer offer, GuildData viewerGuild, GuildSavedData slrData, HunterSocietySavedData societyData) {
        CompoundTag row = new CompoundTag();
        // "key" and "id" carry the same short id, so consumers may read either.
        row.putString("key", offer.shortId()); row.putString("id", offer.shortId()); row.putLong("amount", offer.amount);
        row.putLong("initialAmount", offer.initialAmount);
        row.putLong("sellerMinimum", offer.sellerMinimum);
        row.putLong("sellerOpeningAsk", offer.sellerOpeningAsk);
        row.putInt("round", offer.round);
        row.putString("lastAction", offer.lastAction == null ? "" : offer.lastAction);
        row.putString("status", offer.status == null ? "" : offer.status.name());
        row.putBoolean("playerInitiated", offer.playerInitiated); row.putBoolean("viewerBuyer", viewerGuild != null && viewerGuild.id.equals(offer.buyerGuildId)); row.putBoolean("viewerSeller", viewerGuild != null && viewerGuild.id.equals(offer.sellerGuildId));
        row.putLong("salaryOffer", Math.max(0L, offer.salaryOffer)); row.putLong("signingBonus", Math.max(0L, offer.signingBonus));
        row.putLong("hunterDemandSalary", Math.max(0L, offer.hunterDemandSalary));
        row.putLong("hunterDemandBonus", Math.max(0L, offer.hunterDemandBonus));
        // A null proposed grade is shown as MEMBER in both the key and the label, so the two
        // fields always agree.
        row.putString("proposedGrade", offer.proposedGrade == null ? GuildMemberGrade.MEMBER.name() : offer.proposedGrade.name());
        row.putString("proposedGradeLabel", offer.proposedGrade == null ? GuildMemberGrade.MEMBER.displayName() : offer.proposedGrade.displayName());
        row.putInt("competingGuilds", Math.max(0, offer.competingGuilds));
        row.putLong("hunterDecisionCycle", offer.hunterDecisionCycle);
        row.putInt("hunterDecisionScore", offer.hunterDecisionScore);
        row.putBoolean("hunterThinking", offer.status == TransferOfferStatus.HUNTER_THINKING);
        // These flags compare the raw offer values, while the values written above are clamped at
        // zero. A negative demand therefore still counts as met.
        row.putBoolean("contractMeetsSalary", offer.salaryOffer >= offer.hunterDemandSalary);
        row.putBoolean("contractMeetsBonus", offer.signingBonus >= offer.hunterDemandBonus);
        GuildData buyer = slrData.getGuild(offer.buyerGuildId); GuildData seller = slrData.getGuild(offer.sellerGuildId);
        row.putString("buyer", buyer == null ? "Unknown Guild" : buyer.name); row.putString("seller", seller == null ? "Unknown Guild" : seller.name);
        // "counterparty" is the guild on the other side from the viewer: a buying viewer sees the
        // seller, any other viewer sees the buyer. It is written only when a viewer guild is
        // given.
        if (viewerGuild != null) row.putString("counterparty", viewerGuild.id.equals(offer.buyerGuildId) ? (seller == null ? "Unknown Guild" : seller.name) : (buyer == null ? "Unknown Guild" : buyer.name));
        SocietyHunterProfile hp = societyData.getHunterProfile(offer.hunterId);
        // Interest needs both guilds resolved; if either is gone the row shows a neutral 50
        // instead of scoring against a missing level. All hunter fields, including health, are
        // written only when the profile exists, so readers of the row must tolerate their absence.
        if (hp != null) { row.putString("hunterKey", hp.hunterId.toString()); row.putString("hunter", hp.name); row.putString("rank", hp.rank); row.putString("class", hp.hunterClass); row.putInt("interest", buyer != null && seller != null ? estimateTransferInterest(buyer, seller, societyData.getProfile(seller.id), hp) : 50); putHealth(row, hp); row.putString("healthSeverity", healthSeverity(hp)); }
        ListTag negotiationHistory = new ListTag();
        for (String entry : offer.history) { CompoundTag line = new CompoundTag(); line.putString("text", entry); negotiationHistory.add(line); }
        row.put("negotiationHistory", negotiationHistory);
        return row;
    }

    private static int estimateTransferInterest(GuildData buyer, GuildData seller, SocietyGuildProfile sellerProfile, SocietyHunterProfile hunter) {
        // Example: ambition 80, loyalty 40, greed 70, buyer level 3 vs seller level 2, seller
        // reputation 75 gives 48 + 15 + 5 + 4 + 6 - 4 = 74. Each term uses integer division, so a
        // trait within one point of 50 contributes nothing, and the result is always clamped to
        // 5..95.
        int score = 48; score += (hunter.ambition - 50) / 2; score -= (hunter.loyalty - 50) / 2; score += (hunter.greed - 50) / 5; score += (buyer.level - seller.level) * 6; if (sellerProfile != null) score -= Math.max(0, sellerProfile.reputation - 55) / 5; return Math.max(5, Math.min(95, score));
    }

    /**
     * Writes a single hunter dossier under "view". An unparsable key is treated the same as an
     * unknown hunter.
     */
    private static void writeHunterProfile(CompoundTag root, ServerPlayer player, GuildData currentGuild, GuildSavedData slrData, HunterSocietySavedData societyData, String hunterKey) {
        CompoundTag view = new CompoundTag(); view.putBoolean("found", false); view.putBoolean("guildMaster", currentGuild != null && currentGuild.canOperate(player.getUUID()));
        UUID hunterId = parseUuid(hunterKey); SocietyHunterProfile hunter = hunterId == null ? null : societyData.getHunterProfile(hunterId);
        // The dossier is shown only to someone who can operate their current guild. Anyone else
        // gets just "found" = false, the guildMaster flag and a message.
        if (hunter != null && currentGuild != null && currentGuild.canOperate(player.getUUID())) {
            // Filling in a missing dossier changes saved data, so the data is marked dirty for the
            // change to persist.
            if (HunterReputationManager.ensureNpcDossier(hunter)) societyData.setDirty();
            GuildData affiliation = hunter.slrGuildId == null ? null : slrData.getGuild(hunter.slrGuildId); GuildTeam team = affiliation == null ? null : affiliation.getTeamForHunter(hunter.hunterId);
            // Name precedence: a resolved guild, then Independent, then Free Agent, then the
            // canonical guild name, and "External" when that name is null or blank.
            String affiliationName = affiliation != null ? affiliation.name : hunter.isIndependent() ? "Independent" : hunter.isFreeAgent() ? "Free Agent" : (hunter.canonicalGuildName == null || hunter.canonicalGuildName.isBlank() ? "External" : hunter.canonicalGuildName);
            view.putBoolean("found", true); view.putString("key", hunter.hunterId.toString()); view.putString("name", hunter.name == null ? "Unknown Hunter" : hunter.name); view.putString("rank", hunter.rank == null ? "E" : hunter.rank); view.putString("class", hunter.hunterClass == null ? "Fighter" : hunter.hunterClass); view.putString("country", hunter.country == null || hunter.country.isBlank() ? "Unknown" : hunter.country); view.putString("affiliation", affiliationName); view.putString("team", team == null ? "Unassigned" : team.name); view.putBoolean("ownGuild", hunter.slrGuildId != null && hunter.slrGuildId.equals(currentGuild.id)); view.putBoolean("freeAgent", hunter.isFreeAgent()); view.putBoolean("independent", hunter.isIndependent()); view.putBoolean("canonical", hunter.canonical); view.putBoolean("nationalLevel", hunter.nationalLevel); view.putInt("worldRank", HunterWorldLeaderboard.rankOf(player.serverLevel(), hunter.hunterId)); view.putInt("level", hunter.level); view.putLong("xp", hunter.xp); view.putLong("power", hunter.power); view.putLong("awakeningPower", hunter.awakeningPower); view.putLong("powerCeiling", hunter.powerCeiling); view.putInt("potential", hunter.potential); view.putLong("salary", hunter.dailySalary); view.putLong("marketValue", hunter.marketValue); view.putInt("salarySatisfaction", hunter.salarySatisfaction); view.putLong("raids", hunter.raids); view.putLong("wins", hunter.wins); view.putLong("losses", hunter.losses); view.putLong("training", hunter.trainingSessions); view.putInt("injuries", hunter.totalInjuries); view.putInt("injuryDays", hunter.injuryDaysRemaining); view.putInt("daysSinceRaid", hunter.daysSinceRaid); view.putInt("lastGateRank", hunter.lastGateRank); view.putString("lastOutcome", hunter.lastOutcome == null ? "none" : hunter.lastOutcome); view.putString("lifeStatus", hunter.status == null ? "ACTIVE" : hunter.status.name()); view.putString("operationalState", hunter.operationalState == null ? "IDLE" : hunter.operationalState.name()); putHealth(view, hunter); view.putString("healthSeverity", healthSeverity(hunter)); view.putString("recovery", hunter.status == HunterLifeStatus.DEAD ? "N/A" : hunter.injuryDaysRemaining > 0 ? hunter.injuryDaysRemaining + " day(s)" : "Ready"); view.putString("injuryType", hunter.injuryType == null || hunter.injuryType.isBlank() ? "None" : hunter.injuryType); view.putString("injurySeverity", hunter.injurySeverity == null ? "NONE" : hunter.injurySeverity.name()); view.putDouble("mortalityRisk", Math.max(0D, Math.min(1D, hunter.injuryMortalityRisk))); view.putInt("injuryOriginalDays", Math.max(0, hunter.injuryOriginalDays)); view.putLong("injuryStartedCycle", Math.max(0L, hunter.injuryStartedCycle)); view.putString("staffRole", hunter.staffRole == null || hunter.staffRole.isBlank() ? "None" : hunter.staffRole); view.putLong("miningOperations", Math.max(0L, hunter.miningOperations)); view.putLong("crystalsMined", Math.max(0L, hunter.crystalsMined)); view.putString("skin", HunterAppearanceResolver.skinKey(hunter)); ListTag careerHistory = new ListTag(); for (String event : hunter.careerHistory()) { CompoundTag historyRow = new CompoundTag(); historyRow.putString("text", event); careerHistory.add(historyRow); } view.put("careerHistory", careerHistory);
            view.putInt("publicReputation", hunter.publicReputation); view.putString("publicTier", HunterReputationManager.npcTier(hunter.publicReputation)); view.putInt("professionalReputation", hunter.professionalReputation); view.putString("professionalTier", HunterReputationManager.professionalTier(hunter.professionalReputation)); view.putInt("guildStanding", hunter.guildStanding); view.putInt("reliability", hunter.reliability); view.putString("reliabilityTier", HunterReputationManager.reliabilityTier(hunter.reliability)); view.putInt("morality", hunter.morality); view.putString("conductTier", HunterReputationManager.conductTier(hunter.morality)); view.putLong("reputationGained", hunter.reputationGained); view.putLong("reputationLost", hunter.reputationLost); view.putInt("ambition", hunter.ambition); view.putInt("loyalty", hunter.loyalty); view.putInt("aggression", hunter.aggression); view.putInt("greed", hunter.greed); view.putInt("bravery", hunter.bravery); view.putInt("discipline", hunter.discipline); view.putString("traits", String.join("  •  ", HunterReputationManager.npcTraits(hunter))); view.putLong("createdCycle", hunter.createdCycle); view.putLong("freeAgentSinceCycle", hunter.freeAgentSinceCycle); view.putString("formerGuild", hunter.formerGuildName == null || hunter.formerGuildName.isBlank() ? "None" : hunter.formerGuildName); view.putLong("publicContracts", hunter.publicContracts); view.putLong("publicContractSuccesses", hunter.publicContractSuccesses); view.putBoolean("weaponProfile", hunter.weaponLoadoutAssigned); view.putString("weaponStyle", hunter.weaponStyle == null || hunter.weaponStyle.isBlank() ? "Unknown" : hunter.weaponStyle); view.putString("mainWeapon", hunter.mainWeaponId == null || hunter.mainWeaponId.isBlank() ? "None" : hunter.mainWeaponId); view.putString("offWeapon", hunter.offWeaponId == null || hunter.offWeaponId.isBlank() ? "None" : hunter.offWeaponId); view.putInt("equipmentTier", hunter.equipmentTier); view.putInt("equipmentQuality", hunter.equipmentQuality); view.putLong("equipmentPowerBonus", hunter.equipmentPowerBonus);
            view.putBoolean("combatProfile", hunter.combatProfileAssigned); view.putString("combatPersonality", hunter.combatPersonality == null || hunter.combatPersonality.isBlank() ? "Unknown" : hunter.combatPersonality); view.putString("combatStrategy", hunter.combatStrategy == null || hunter.combatStrategy.isBlank() ? "Unknown" : hunter.combatStrategy); view.putString("combatSkills", hunter.combatSkillLoadout == null || hunter.combatSkillLoadout.isBlank() ? "None" : hunter.combatSkillLoadout); view.putString("mageSpecialization", hunter.mageSpecialization == null || hunter.mageSpecialization.isBlank() ? "None" : hunter.mageSpecialization); view.putInt("combatFatigue", hunter.combatFatigue); view.putLong("combatSkillsUsed", hunter.combatSkillsUsed); view.putLong("combatMajorSkillsUsed", hunter.combatMajorSkillsUsed);
            // Transfer fields get defaults before any market lookup, so the client always receives
            // them. The ask is floored at 1 even when market value is zero or negative.
            // Availability reads the "ownGuild" flag already written above, so that put must stay
            // first.
            view.putBoolean("externalGuildHunter", affiliation != null && !affiliation.id.equals(currentGuild.id)); view.putBoolean("transferable", false); view.putLong("transferAsk", Math.max(1L, hunter.marketValue)); view.putInt("transferInterest", 0); view.putString("transferAvailability", view.getBoolean("ownGuild") ? "YOUR GUILD" : "UNAVAILABLE"); view.putString("openNegotiationId", "");
            // Market data is looked up only for hunters affiliated with another guild. Own,
            // independent, free-agent and external hunters keep the defaults.
            if (affiliation != null && !affiliation.id.equals(currentGuild.id)) {
                // The scout list is filtered by the affiliation's name, and only the entry
                // matching this hunter overrides the defaults. The loop stops at the first match.
                for (HunterTransferMarket.PlayerScoutEntry entry : HunterTransferMarket.scoutForPlayer(currentGuild, slrData, societyData, affiliation.name)) if (entry.hunterId().equals(hunter.hunterId)) { view.putBoolean("transferable", entry.transferable()); view.putLong("transferAsk", Math.max(1L, entry.estimatedAsk())); view.putInt("transferInterest", entry.interestScore()); view.putString("transferAvailability", entry.availability()); break; }
                // Only the first open offer for this hunter is reported. The salary and
                // competition fields appear only when such an offer exists, and here they are
                // written unclamped.
                for (TransferOffer offer : HunterTransferMarket.openOffersForGuild(currentGuild.id, societyData)) if (hunter.hunterId.equals(offer.hunterId) && offer.isOpen()) { view.putString("openNegotiationId", offer.shortId()); view.putLong("openNegotiationAmount", offer.amount); view.putString("openNegotiationStatus", offer.status == null ? "OPEN" : offer.status.name()); view.putLong("salaryOffer", offer.salaryOffer); view.putLong("signingBonus", offer.signingBonus); view.putLong("hunterDemandSalary", offer.hunterDemandSalary); view.putLong("hunterDemandBonus", offer.hunterDemandBonus); view.putInt("competingGuilds", offer.competingGuilds); break; }
            }
        } else view.putString("message", hunter == null ? "Hunter dossier unavailable." : "Guild Master access is required to inspect NPC Hunter dossiers.");
        root.put("view", view);
    }

    /**
     * Writes the finance screen under "view". Operation totals cover recentOperations(guild, 360).
     * The treasury is reported in both branches; the branches differ only in which lifetime totals
     * they add.
     */
    private static void writeFinances(CompoundTag root, ServerPlayer player, GuildData guild, HunterSocietySavedData societyData, SocietyPlayerProfile playerProfile) {
        CompoundTag view = new CompoundTag(); view.putLong("playerGold", PlayerGuildFunds.balance(player));
        // Without a guild, only the player's gold and hasGuild = false are sent.
        if (guild == null) { view.putBoolean("hasGuild", false); root.put("view", view); return; }
        view.putBoolean("hasGuild", true); view.putBoolean("owner", isOwner(playerProfile, guild)); view.putString("name", guild.name); long payroll = 0; long rosterValue = 0;
        // Only hunters with a society profile count toward payroll and roster value. Negative
        // salaries or values add nothing.
        for (GuildHunter hunter : guild.hunters) { SocietyHunterProfile hp = societyData.getHunterProfile(hunter.id); if (hp == null) continue; payroll += Math.max(0L, hp.dailySalary); rosterValue += Math.max(0L, hp.marketValue); }
        view.putLong("payroll", payroll); view.putLong("rosterValue", rosterValue);
        long recentRaids = 0, recentMining = 0, recentCrystals = 0, recentInjuries = 0, recentDeaths = 0, recentAssists = 0, recentGold = 0, recentXp = 0;
        // Any operation type containing MINING counts as mining, and every other type, including a
        // null or empty one, counts as a raid. Each total ignores negative values. Null records
        // are skipped.
        for (GuildOperationRecord op : societyData.recentOperations(guild.id, 360)) { if (op == null) continue; String type = op.type == null ? "" : op.type.toUpperCase(Locale.ROOT); if (type.contains("MINING")) recentMining++; else recentRaids++; recentCrystals += Math.max(0, op.crystals); recentInjuries += Math.max(0, op.injuries); recentDeaths += Math.max(0, op.deaths); if (op.playerAssisted) recentAssists++; recentGold += Math.max(0L, op.gold); recentXp += Math.max(0L, op.xp); }
        view.putLong("recentRaids", recentRaids); view.putLong("recentMining", recentMining); view.putLong("recentCrystals", recentCrystals); view.putLong("recentInjuries", recentInjuries); view.putLong("recentDeaths", recentDeaths); view.putLong("recentAssists", recentAssists); view.putLong("recentGold", recentGold); view.putLong("recentXp", recentXp);
        // NPC guilds report their economic lifecycle; player-owned guilds report their own account totals.
        SocietyGuildProfile gp = societyData.getProfile(guild.id);
        boolean playerOwned = GuildTreasuryManager.isPlayerOwned(guild.id, societyData);
        // A non-player guild with no society profile falls through to the account branch below,
        // which may create an economy account for it.
        if (!playerOwned && gp != null) {
            view.putBoolean("npcEconomy", true);
            view.putLong("treasury", GuildTreasuryManager.balance(guild, societyData));
            view.putString("health", String.valueOf(gp.financialHealth));
            view.putLong("income", gp.totalIncome);
            view.putLong("expenses", gp.totalExpenses);
            view.putLong("raidIncome", gp.totalRaidIncome);
            view.putLong("raidCosts", gp.totalRaidCosts);
            view.putLong("payrollPaid", gp.totalPayrollPaid);
            view.putLong("recruitmentSpent", gp.totalRecruitmentSpent);
            view.putLong("transferSpent", gp.totalTransferSpent);
            view.putLong("transferIncome", gp.totalTransferIncome);
            view.putInt("declinePressure", gp.declinePressure);
            // Stability is the inverse of decline pressure, floored at 0. For example, pressure 30
            // gives 70, and any pressure of 100 or more gives 0.
            view.putInt("stability", Math.max(0, 100 - gp.declinePressure));
            view.putInt("declineDays", gp.declineDays);
            view.putLong("membersLost", gp.membersLost);
            view.putInt("levelsLost", gp.guildLevelsLost);
            view.putString("lastDepartedHunter", gp.lastDepartedHunter == null ? "" : gp.lastDepartedHunter);
            view.putString("lifecycle", gp.lastLifecycleOutcome == null ? "stable" : gp.lastLifecycleOutcome);
        } else {
            view.putBoolean("npcEconomy", false);
            view.putLong("treasury", GuildTreasuryManager.balance(guild, societyData));
            // This may create and store an account for a guild that had none, so viewing finances
            // can add an entry to the saved data.
            GuildEconomyAccount account = societyData.getOrCreateGuildEconomyAccount(guild.id);
            if (account != null) {
                view.putLong("deposits", account.totalDeposits);
                view.putLong("withdrawals", account.totalWithdrawals);
                view.putLong("crystalSales", account.totalCrystalSales);
                view.putLong("operationSpent", account.totalOperationSpent);
                view.putLong("marketSpent", account.totalMarketSpent);
                view.putLong("marketIncome", account.totalMarketIncome);
            }
        }
        root.put("view", view);
    }

}
