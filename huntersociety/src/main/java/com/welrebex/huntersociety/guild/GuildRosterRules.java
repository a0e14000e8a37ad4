/*
 * Holds the shared cap of 50 hunters per guild roster.
 */
package com.welrebex.huntersociety.guild;

public final class GuildRosterRules {

    public static final int MAX_HUNTERS = 50;

    private GuildRosterRules() {
    }
}
