/*
 * Holds one guild's treasury balance, lifetime money totals and payroll arrears state, converted
 * to and from an NBT compound. Every amount and the unpaid-day count is written and loaded as zero
 * or more. lastPayrollCycle is left unclamped, with -1 meaning no payroll cycle yet. load returns
 * null when the tag is null or has no guild id.
 */
package com.welrebex.huntersociety.data;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Persistent economic state owned by one guild. */
public final class GuildEconomyAccount {
    public final UUID guildId;
    public long treasury;
    public long totalDeposits;
    public long totalWithdrawals;
    public long totalCrystalSales;
    public long totalOperationSpent;
    public long totalMarketSpent;
    public long totalMarketIncome;
    public long totalPayrollPaid;
    public long totalPayrollArrears;
    /**
     * Count of payroll days left unpaid; clamped to zero or more on save and load.
     */
    public int unpaidPayrollDays;
    public long lastPayrollCycle = -1L;

    public GuildEconomyAccount(UUID guildId) { this.guildId = guildId; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("guildId", guildId);
        // A negative treasury held in memory is saved as 0, so after a reload the balance reads 0,
        // not the deficit.
        tag.putLong("treasury", Math.max(0L, treasury));
        tag.putLong("totalDeposits", Math.max(0L, totalDeposits));
        tag.putLong("totalWithdrawals", Math.max(0L, totalWithdrawals));
        tag.putLong("totalCrystalSales", Math.max(0L, totalCrystalSales));
        tag.putLong("totalOperationSpent", Math.max(0L, totalOperationSpent));
        tag.putLong("totalMarketSpent", Math.max(0L, totalMarketSpent));
        tag.putLong("totalMarketIncome", Math.max(0L, totalMarketIncome));
        tag.putLong("totalPayrollPaid", Math.max(0L, totalPayrollPaid));
        tag.putLong("totalPayrollArrears", Math.max(0L, totalPayrollArrears));
        tag.putInt("unpaidPayrollDays", Math.max(0, unpaidPayrollDays));
        tag.putLong("lastPayrollCycle", lastPayrollCycle);
        return tag;
    }

    public static GuildEconomyAccount load(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("guildId")) return null;
        GuildEconomyAccount account = new GuildEconomyAccount(tag.getUUID("guildId"));
        account.treasury = Math.max(0L, tag.getLong("treasury"));
        account.totalDeposits = Math.max(0L, tag.getLong("totalDeposits"));
        account.totalWithdrawals = Math.max(0L, tag.getLong("totalWithdrawals"));
        account.totalCrystalSales = Math.max(0L, tag.getLong("totalCrystalSales"));
        account.totalOperationSpent = Math.max(0L, tag.getLong("totalOperationSpent"));
        account.totalMarketSpent = Math.max(0L, tag.getLong("totalMarketSpent"));
        account.totalMarketIncome = Math.max(0L, tag.getLong("totalMarketIncome"));
        account.totalPayrollPaid = Math.max(0L, tag.getLong("totalPayrollPaid"));
        account.totalPayrollArrears = Math.max(0L, tag.getLong("totalPayrollArrears"));
        account.unpaidPayrollDays = Math.max(0, tag.getInt("unpaidPayrollDays"));
        // An absent key restores the -1 sentinel instead of getLong's default of 0.
        account.lastPayrollCycle = tag.contains("lastPayrollCycle") ? tag.getLong("lastPayrollCycle") : -1L;
        return account;
    }
}
