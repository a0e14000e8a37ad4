/*
 * Graded levels of a guild's financial condition.
 */
package com.welrebex.huntersociety.data;

public enum FinancialHealth {
    HEALTHY,
    STABLE,
    STRAINED,
    CRITICAL
}
