/*
 * Lists the four affiliation states a hunter can be recorded with.
 */
package com.welrebex.huntersociety.data;

public enum HunterAffiliationStatus {
    GUILD_MEMBER,
    INDEPENDENT,
    FREE_AGENT,
    EXTERNAL
}
