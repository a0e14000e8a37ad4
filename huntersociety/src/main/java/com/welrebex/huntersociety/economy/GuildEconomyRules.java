/*
 * Prices hunters and player members, and keeps each guild's treasury books and financial-health
 * grade. Upkeep, reserve target and health all derive from dailyPayroll, which rewrites each
 * listed hunter profile's salary and market value as it sums; reserveTarget, canAffordRaid,
 * financeIncome, isFinancialEmergency and updateFinancialHealth therefore refresh hunter profiles
 * too. dailyPayrollWithoutRefresh reads the stored salaries instead and also counts player
 * members. applyDailyUpkeep charges a day's costs and regrades health, and that grade then steers
 * raid budget, raid affordability and finance income.
 */
package com.welrebex.huntersociety.economy;

import com.welrebex.huntersociety.data.FinancialHealth;
import com.welrebex.huntersociety.data.GuildMemberGrade;
import com.welrebex.huntersociety.data.GuildStrategy;
import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterSocietySavedData;
import com.welrebex.huntersociety.data.PlayerGuildRole;
import com.welrebex.huntersociety.data.SocietyGuildProfile;
import com.welrebex.huntersociety.data.SocietyHunterProfile;
import com.welrebex.huntersociety.data.SocietyPlayerProfile;

import java.util.Random;

import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildHunter;

public final class GuildEconomyRules {
    /**
     * Stamped onto each hunter profile by refreshHunterEconomics.
     */
    public static final int ECONOMY_VERSION = 3;

    private GuildEconomyRules() {}

    /**
     * A contract-customised salary survives a refresh unless it is zero or negative. Market value
     * is always recomputed, and a null profile is ignored.
     */
    public static void refreshHunterEconomics(SocietyHunterProfile hunter) {
        if (hunter == null) return;
        long baseline = hunterSalary(hunter);
        if (!hunter.contractSalaryCustomized || hunter.dailySalary <= 0L) {
            hunter.dailySalary = baseline;
        }
        hunter.marketValue = hunterMarketValue(hunter);
        hunter.economyVersion = ECONOMY_VERSION;
    }

    /**
     * Rank C, level 10, potential 50, not a Healer: 220 times 0.875 times 1.0 gives 193. The class
     * check is case-sensitive, and the result never drops below 40.
     */
    public static long hunterSalary(SocietyHunterProfile hunter) {
        int rank = rankScore(hunter.rank);
        long[] base = {0L, 60L, 110L, 220L, 450L, 900L, 1800L};
        double levelFactor = 0.82 + Math.max(1, hunter.level) * 0.0055;
        double potentialFactor = 0.94 + Math.max(1, hunter.potential) * 0.0012;
        double classFactor = "Healer".equals(hunter.hunterClass) ? 1.12 : 1.0;
        return Math.max(40L, Math.round(base[rank] * levelFactor * potentialFactor * classFactor));
    }

    /**
     * Scales the baseline salary by grade and by how many days of payroll the treasury covers; a
     * null grade prices as MEMBER. Example: a baseline of 193 at OFFICER is 299, rounded to 300,
     * or 329, rounded to 330, once the treasury covers 25 days.
     */
    public static long expectedContractSalary(GuildData guild,
                                              SocietyHunterProfile hunter,
                                              GuildMemberGrade grade,
                                              HunterSocietySavedData data) {
        long base = Math.max(40L, hunterSalary(hunter));
        GuildMemberGrade safeGrade = grade == null ? GuildMemberGrade.MEMBER : grade;
        double gradeFactor = switch (safeGrade) {
            case RECRUIT -> 0.88;
            case MEMBER -> 1.00;
            case SENIOR_HUNTER -> 1.16;
            case ELITE_HUNTER -> 1.34;
            case OFFICER -> 1.55;
            case VICE_MASTER -> 1.82;
            case GUILD_MASTER -> 2.05;
        };
        long treasury = guild != null && data != null ? GuildTreasuryManager.balance(guild, data) : 0L;
        // Payroll is at least the hunter's own baseline, so a guild with no paid staff still
        // yields a finite day count.
        long payroll = guild != null && data != null ? Math.max(base, dailyPayrollWithoutRefresh(guild, data)) : base;
        double reserveDays = payroll <= 0L ? 0D : (double) treasury / (double) payroll;
        double wealthFactor = reserveDays >= 45D ? 1.20 : reserveDays >= 25D ? 1.10 : 1.00;
        return Math.max(40L, EconomyBalance.roundMarketPrice(Math.round(base * gradeFactor * wealthFactor)));
    }

    /**
     * Grades the treasury against payroll including a proposed salary: 30 days or more is
     * COMFORTABLE, 14 is AFFORDABLE, 7 is RISKY. Example: 9000 over 500 a day is 18 days,
     * AFFORDABLE.
     */
    public static ContractHealth contractHealth(GuildData guild,
                                                HunterSocietySavedData data,
                                                long addedDailySalary) {
        if (guild == null || data == null) return ContractHealth.UNSUSTAINABLE;
        // Payroll is floored at 1 so the division never divides by zero, and a negative addition
        // counts as zero.
        long payroll = Math.max(1L, dailyPayrollWithoutRefresh(guild, data) + Math.max(0L, addedDailySalary));
        long treasury = GuildTreasuryManager.balance(guild, data);
        double reserveDays = (double) treasury / (double) payroll;
        SocietyGuildProfile guildProfile = data.getProfile(guild.id);
        // A CRITICAL guild grade overrides any reserve, however large.
        if (guildProfile != null && guildProfile.financialHealth == FinancialHealth.CRITICAL) return ContractHealth.UNSUSTAINABLE;
        if (reserveDays >= 30D) return ContractHealth.COMFORTABLE;
        if (reserveDays >= 14D) return ContractHealth.AFFORDABLE;
        if (reserveDays >= 7D) return ContractHealth.RISKY;
        return ContractHealth.UNSUSTAINABLE;
    }

    /**
     * Sums stored salaries without recomputing them, skipping hunters with no profile or who are
     * retired or dead. It then adds a salary for each player profile in this guild except
     * unaffiliated ones and the owner.
     */
    public static long dailyPayrollWithoutRefresh(GuildData guild, HunterSocietySavedData societyData) {
        if (guild == null || societyData == null) return 0L;
        long total = 0L;
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            if (profile == null || profile.status == HunterLifeStatus.RETIRED || profile.status == HunterLifeStatus.DEAD) continue;
            total += Math.max(0L, profile.dailySalary);
        }
        for (SocietyPlayerProfile member : societyData.allPlayerProfiles()) {
            if (member == null || member.guildId == null || !guild.id.equals(member.guildId)) continue;
            if (member.role == PlayerGuildRole.UNAFFILIATED) continue;
            if (member.role == PlayerGuildRole.OWNER) continue;
            total += playerGuildSalary(guild, member, societyData);
        }
        return total;
    }

    public enum ContractHealth { COMFORTABLE, AFFORDABLE, RISKY, UNSUSTAINABLE }

    /**
     * Base is 65 plus 18 per guild level, 119 at level 3. Wealth is the treasury over base times
     * headcount, where headcount is the listed hunters plus every affiliated player profile in the
     * guild, owner included. Example: 20000 over 119 times 8 is 21 days, a factor of 1.10. A
     * MEMBER then gets 131, plus 4 for 1000 contribution, rounded to 140.
     */
    public static long playerGuildSalary(GuildData guild,
                                         SocietyPlayerProfile member,
                                         HunterSocietySavedData data) {
        if (guild == null || member == null || data == null) return 0L;
        if (member.role == PlayerGuildRole.UNAFFILIATED) return 0L;
        if (member.role == PlayerGuildRole.OWNER) return 0L;
        // A missing grade pays as RECRUIT.
        GuildMemberGrade grade = member.guildGrade == null
                ? GuildMemberGrade.RECRUIT : member.guildGrade;
        long base = 65L + Math.max(1, guild.level) * 18L;
        // GUILD_MASTER scales the base to nothing, leaving only the contribution bonus, and
        // roundMarketPrice still lifts that to at least 10.
        double gradeFactor = switch (grade) {
            case RECRUIT -> 0.75;
            case MEMBER -> 1.00;
            case SENIOR_HUNTER -> 1.35;
            case ELITE_HUNTER -> 1.75;
            case OFFICER -> 2.25;
            case VICE_MASTER -> 3.10;
            case GUILD_MASTER -> 0.00;
        };
        int memberCount = 0;
        for (SocietyPlayerProfile p : data.allPlayerProfiles()) {
            if (p == null || p.guildId == null || !guild.id.equals(p.guildId)) continue;
            if (p.role == PlayerGuildRole.UNAFFILIATED) continue;
            memberCount++;
        }
        long treasury = GuildTreasuryManager.balance(guild, data);
        long organisationUnit = Math.max(1L, base * Math.max(1, guild.hunters.size() + memberCount));
        double reserveDays = (double) treasury / (double) organisationUnit;
        double wealthFactor = reserveDays >= 45D ? 1.20 : reserveDays >= 20D ? 1.10 : reserveDays >= 8D ? 1.00 : 0.85;
        // Contribution adds one unit per 250 points, capped at the base.
        long contributionBonus = Math.min(base, Math.max(0L, member.guildContribution) / 250L);
        return Math.max(0L, EconomyBalance.roundMarketPrice(
                Math.round(base * gradeFactor * wealthFactor) + contributionBonus));
    }

    /**
     * Starts from a rank price and multiplies in power against the rank's reference, potential,
     * level, reputation, Healer scarcity and a threefold national premium. A null profile returns
     * 1000.
     */
    public static long hunterMarketValue(SocietyHunterProfile hunter) {
        if (hunter == null) return 1000L;
        int rank = rankScore(hunter.rank);
        long[] base = {0L, 4000L, 10000L, 28000L, 75000L, 180000L, 350000L};
        double reference = Math.max(1D, basePowerReference(rank));
        // The power ratio is floored at 0.15, so very weak hunters keep part of their rank price.
        double powerRatio = Math.max(0.15D, Math.max(1L, hunter.power) / reference);
        // At ratio 1 the factor is 1.40. Beyond ratio 2 an extra bonus grows 12% per unit up to
        // 45%, which it reaches at ratio 5.75.
        double powerFactor = 0.52D + 0.88D * Math.pow(powerRatio, 0.82D);
        if (powerRatio > 2.0D) powerFactor *= 1.0D + Math.min(0.45D, (powerRatio - 2.0D) * 0.12D);
        double potentialFactor = 0.80D + Math.max(1, Math.min(100, hunter.potential)) * 0.0055D;
        // The experience factor caps at 1.25 from level 88.
        double experienceFactor = 0.90D + Math.min(0.35D, Math.max(1, hunter.level) * 0.004D);
        double reputationFactor = 0.88D + Math.max(0, Math.min(100, hunter.publicReputation)) * 0.0024D;
        double scarcity = "Healer".equalsIgnoreCase(hunter.hunterClass) ? 1.18D : 1.0D;
        double nationalPremium = hunter.nationalLevel ? 3.0D : 1.0D;
        // Rank C, power 650 (ratio 1), potential 50, level 10, reputation 50: 28000 × 1.40 × 1.075
        // × 0.94 × 1.0 = 39612, rounded to 39500.
        long raw = Math.round(base[rank] * powerFactor * potentialFactor * experienceFactor
                * reputationFactor * scarcity * nationalPremium);
        return Math.max(1000L, EconomyBalance.roundMarketPrice(raw));
    }

    public static long dailyPayroll(GuildData guild, HunterSocietySavedData societyData) {
        long total = 0L;
        // Refreshes each profile before summing, so calling this rewrites dailySalary and
        // marketValue on hunter profiles; dead and retired hunters are refreshed but not counted.
        for (GuildHunter hunter : guild.hunters) {
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            if (profile == null) continue;
            refreshHunterEconomics(profile);
            if (profile.status == HunterLifeStatus.RETIRED || profile.status == HunterLifeStatus.DEAD) continue;
            total += profile.dailySalary;
        }
        return total;
    }

    /**
     * Level 3 with five hunters: 80 + 150 + 60 = 290.
     */
    public static long dailyOverhead(GuildData guild) {
        return 80L + Math.max(1, guild.level) * 50L + guild.hunters.size() * 12L;
    }

    public static long dailyUpkeep(GuildData guild, HunterSocietySavedData societyData) {
        return dailyPayroll(guild, societyData) + dailyOverhead(guild);
    }

    /**
     * The reserve covers 3 days of upkeep plus one day for every three levels past 1: levels 1 to
     * 3 get 3 days and levels 4 to 6 get 4.
     */
    public static long reserveTarget(GuildData guild, HunterSocietySavedData societyData) {
        long upkeep = Math.max(1L, dailyUpkeep(guild, societyData));
        int reserveDays = 3 + Math.max(0, guild.level - 1) / 3;
        return upkeep * reserveDays;
    }

    /**
     * Pays as much of the day's payroll plus overhead as the treasury holds, charging payroll
     * first and overhead from what remains. It resets lastDailyIncome and lastDailyExpenses, which
     * later ledger calls add to. Example: 1000 due, with payroll 800 and a treasury of 600, pays
     * 600, all of it to payroll, and leaves 400 unpaid.
     */
    public static DailyUpkeepResult applyDailyUpkeep(GuildData guild,
                                                     SocietyGuildProfile profile,
                                                     HunterSocietySavedData societyData) {
        long payroll = dailyPayroll(guild, societyData);
        long overhead = dailyOverhead(guild);
        long due = payroll + overhead;
        long paid = Math.min(profile.treasury, due);
        long unpaid = due - paid;
        profile.treasury -= paid;
        profile.lastDailyIncome = 0L;
        profile.lastDailyExpenses = paid;
        profile.totalExpenses += paid;
        long payrollPaid = Math.min(payroll, paid);
        profile.totalPayrollPaid += payrollPaid;
        long remainingPaid = Math.max(0L, paid - payrollPaid);
        profile.totalOperatingExpenses += Math.min(overhead, remainingPaid);
        // Any shortfall adds an unpaid day. A fully paid day after arrears clears them when the
        // treasury holds half the reserve, and otherwise removes one.
        if (unpaid > 0L) {
            profile.unpaidPayrollDays++;
            profile.totalUnpaidObligations += unpaid;
        } else if (profile.unpaidPayrollDays > 0) {
            long reserve = Math.max(due, reserveTarget(guild, societyData));
            if (profile.treasury >= reserve / 2L) profile.unpaidPayrollDays = 0;
            else profile.unpaidPayrollDays = Math.max(0, profile.unpaidPayrollDays - 1);
        }
        // Health is regraded after the treasury changes, so the grade reflects the post-payment
        // balance.
        updateFinancialHealth(guild, profile, societyData);
        return new DailyUpkeepResult(payroll, overhead, paid, unpaid);
    }

    /**
     * Regrades before checking, so the answer follows the current treasury rather than the last
     * stored grade.
     */
    public static boolean isFinancialEmergency(GuildData guild,
                                               SocietyGuildProfile profile,
                                               HunterSocietySavedData societyData) {
        updateFinancialHealth(guild, profile, societyData);
        return profile.financialHealth == FinancialHealth.CRITICAL;
    }

    public static double raidBudgetMultiplier(SocietyGuildProfile profile) {
        return switch (profile.financialHealth) {
            case HEALTHY -> 1.05;
            case STABLE -> 1.00;
            case STRAINED -> 0.84;
            // CRITICAL guilds get no raid budget.
            case CRITICAL -> 0.00;
        };
    }

    /**
     * Teams smaller than three are costed as three. Rank 3, team 4, level 2: 2250 + 540 + 140 =
     * 2930.
     */
    public static long raidOperatingCost(int gateRank, int teamSize, GuildData guild) {
        int rank = Math.max(1, Math.min(9, gateRank));
        long base = 250L * rank * rank;
        long teamLogistics = Math.max(3, teamSize) * (45L + rank * 30L);
        long guildScale = Math.max(1, guild.level) * 70L;
        return base + teamLogistics + guildScale;
    }

    /**
     * The random part lies in [0, 450×rank), so rank 3 yields 10800 to 12149 before the strategy
     * multiplier, and the result is never below 1.
     */
    public static long raidGrossIncome(int gateRank, GuildStrategy strategy, Random random) {
        int rank = Math.max(1, Math.min(9, gateRank));
        long baseIncome = 1200L * rank * rank;
        long variableIncome = random.nextInt(Math.max(1, 450 * rank));
        return Math.max(1L, Math.round((baseIncome + variableIncome) * strategy.incomeMultiplier()));
    }

    /**
     * The treasury must cover the raid plus a protected slice of the reserve set by health: 45%
     * when HEALTHY, down to 10% when STRAINED, and all of it when CRITICAL. The slice is never
     * less than one day's upkeep.
     */
    public static boolean canAffordRaid(GuildData guild,
                                        SocietyGuildProfile profile,
                                        HunterSocietySavedData societyData,
                                        long raidCost) {
        long upkeep = Math.max(1L, dailyUpkeep(guild, societyData));
        long reserve = Math.max(upkeep, reserveTarget(guild, societyData));
        double reserveShare = switch (profile.financialHealth) {
            case HEALTHY -> 0.45;
            case STABLE -> 0.20;
            case STRAINED -> 0.10;
            case CRITICAL -> 1.00;
        };
        long protectedReserve = Math.max(upkeep, Math.round(reserve * reserveShare));
        return profile.treasury >= Math.max(0L, raidCost) + protectedReserve;
    }

    /**
     * All or nothing: if the treasury cannot cover the amount, nothing changes and false is
     * returned. Negative amounts count as zero and succeed without any change.
     */
    public static boolean spend(SocietyGuildProfile profile, long amount, ExpenseKind kind) {
        long safe = Math.max(0L, amount);
        if (safe == 0L) return true;
        if (profile.treasury < safe) return false;
        profile.treasury -= safe;
        profile.totalExpenses += safe;
        profile.lastDailyExpenses += safe;
        switch (kind) {
            case RAID -> profile.totalRaidCosts += safe;
            case RECRUITMENT -> profile.totalRecruitmentSpent += safe;
            case TRAINING -> profile.totalTrainingCosts += safe;
            case MEDICAL -> profile.totalMedicalCosts += safe;
            case OPERATING -> profile.totalOperatingExpenses += safe;
            case TRANSFER -> profile.totalTransferSpent += safe;
        }
        return true;
    }

    /**
     * Pays up to the treasury balance, books the paid part under its kind, records any shortfall
     * as unpaid obligations and returns the amount actually paid.
     */
    public static long spendMandatory(SocietyGuildProfile profile, long amount, ExpenseKind kind) {
        long safe = Math.max(0L, amount);
        long paid = Math.min(profile.treasury, safe);
        if (paid > 0L) {
            profile.treasury -= paid;
            profile.totalExpenses += paid;
            profile.lastDailyExpenses += paid;
            switch (kind) {
                case RAID -> profile.totalRaidCosts += paid;
                case RECRUITMENT -> profile.totalRecruitmentSpent += paid;
                case TRAINING -> profile.totalTrainingCosts += paid;
                case MEDICAL -> profile.totalMedicalCosts += paid;
                case OPERATING -> profile.totalOperatingExpenses += paid;
                case TRANSFER -> profile.totalTransferSpent += paid;
            }
        }
        if (paid < safe) profile.totalUnpaidObligations += safe - paid;
        return paid;
    }

    /**
     * Negative amounts are clamped to zero before being booked.
     */
    public static void addIncome(SocietyGuildProfile profile, long amount, IncomeKind kind) {
        long safe = Math.max(0L, amount);
        profile.treasury += safe;
        profile.totalIncome += safe;
        profile.lastDailyIncome += safe;
        switch (kind) {
            case RAID -> profile.totalRaidIncome += safe;
            case FINANCE -> profile.totalFinanceIncome += safe;
            case TRANSFER -> profile.totalTransferIncome += safe;
        }
    }

    /**
     * Rank B at level 2: 1000 + 11200 + 1000 = 12200, rounded to 12000.
     */
    public static long recruitmentCost(GuildData guild, GuildHunter hunter) {
        int rank = rankScore(hunter.rank);
        return EconomyBalance.roundMarketPrice(1_000L + (long) rank * rank * 700L + Math.max(1, guild.level) * 500L);
    }

    /**
     * Level 2 costs 60 per trained hunter; zero or fewer hunters cost nothing.
     */
    public static long trainingCost(GuildData guild, int trainedHunters) {
        if (trainedHunters <= 0) return 0L;
        return trainedHunters * (40L + Math.max(1, guild.level) * 10L);
    }

    /**
     * Bills only profiles whose lastOutcome is exactly "injured", with at least one day of care
     * each. Rank C with 4 days: 300 + 720 = 1020.
     */
    public static long medicalCost(HunterSocietySavedData societyData, Iterable<GuildHunter> hunters) {
        long cost = 0L;
        for (GuildHunter hunter : hunters) {
            SocietyHunterProfile profile = societyData.getHunterProfile(hunter.id);
            if (profile == null || !"injured".equals(profile.lastOutcome)) continue;
            int rank = rankScore(profile.rank);
            cost += 100L * rank + Math.max(1, profile.injuryDaysRemaining) * 60L * rank;
        }
        return cost;
    }

    /**
     * A random multiplier of 1.30 to 2.10 applies to upkeep, raised for the ECONOMIC strategy and
     * for STRAINED or CRITICAL health. Then 250 per level is added, with a floor of 500. A
     * recovery boost adds 70% of the gap to the reserve, capped at 2.25 days of upkeep.
     */
    public static long financeIncome(GuildData guild,
                                     SocietyGuildProfile profile,
                                     HunterSocietySavedData societyData,
                                     Random random) {
        long upkeep = Math.max(1L, dailyUpkeep(guild, societyData));
        long reserve = Math.max(upkeep, reserveTarget(guild, societyData));
        double multiplier = 1.30 + random.nextDouble() * 0.80;
        if (profile.strategy == GuildStrategy.ECONOMIC) multiplier += 0.40;
        if (profile.financialHealth == FinancialHealth.CRITICAL) multiplier += 0.65;
        else if (profile.financialHealth == FinancialHealth.STRAINED) multiplier += 0.35;
        long baseIncome = Math.max(500L, Math.round(upkeep * multiplier + guild.level * 250L));
        long reserveGap = Math.max(0L, reserve - Math.max(0L, profile.treasury));
        long recoveryBoost = Math.min(Math.round(upkeep * 2.25D), Math.round(reserveGap * 0.70D));
        return baseIncome + Math.max(0L, recoveryBoost);
    }

    /**
     * Checks run in order. Below one day's upkeep or two unpaid days is CRITICAL; any unpaid day
     * or under 75% of the reserve is STRAINED; at least double the reserve is HEALTHY; anything
     * else is STABLE.
     */
    public static void updateFinancialHealth(GuildData guild,
                                             SocietyGuildProfile profile,
                                             HunterSocietySavedData societyData) {
        long upkeep = Math.max(1L, dailyUpkeep(guild, societyData));
        long reserve = Math.max(upkeep, reserveTarget(guild, societyData));
        double ratio = (double) profile.treasury / (double) reserve;
        if (profile.treasury < upkeep || profile.unpaidPayrollDays >= 2) {
            profile.financialHealth = FinancialHealth.CRITICAL;
        } else if (profile.unpaidPayrollDays > 0 || ratio < 0.75D) {
            profile.financialHealth = FinancialHealth.STRAINED;
        } else if (ratio >= 2.0D) {
            profile.financialHealth = FinancialHealth.HEALTHY;
        } else {
            profile.financialHealth = FinancialHealth.STABLE;
        }
    }

    /**
     * Maps a case-insensitive letter grade to 1 to 6. Null or unknown letters score 1, which keeps
     * the rank-indexed array lookups in range.
     */
    private static int rankScore(String rank) {
        if (rank == null) return 1;
        return switch (rank.toUpperCase()) {
            case "S" -> 6;
            case "A" -> 5;
            case "B" -> 4;
            case "C" -> 3;
            case "D" -> 2;
            default -> 1;
        };
    }

    /**
     * The index is clamped to 1 to 6, so entry 0 is never read.
     */
    private static long basePowerReference(int rank) {
        long[] reference = {1L, 150L, 320L, 650L, 1300L, 2800L, 10000L};
        return reference[Math.max(1, Math.min(6, rank))];
    }

    public enum ExpenseKind {
        RAID,
        RECRUITMENT,
        TRAINING,
        MEDICAL,
        OPERATING,
        TRANSFER
    }

    public enum IncomeKind { RAID, FINANCE, TRANSFER }

    /**
     * unpaid is the part of payroll plus overhead that the treasury could not cover.
     */
    public record DailyUpkeepResult(long payroll, long overhead, long paid, long unpaid) {}
}
