/*
 * An immutable record holding a guild's id, name, country, master name, rank and class, starting
 * level, XP, clears, roster sizes, treasury and reputation, plus a strategy, an official flag and
 * a generation slot. It has no behavior beyond the accessors, equals and hashCode that Java
 * generates for records.
 */
package com.welrebex.huntersociety.guild;

import com.welrebex.huntersociety.data.GuildStrategy;

public record NpcGuildDefinition(String id,
                                 String name,
                                 String country,
                                 String guildMaster,
                                 String masterRank,
                                 String masterClass,
                                 int initialLevel,
                                 long initialXp,
                                 int initialClears,
                                 int rosterSize,
                                 int targetRosterSize,
                                 long initialTreasury,
                                 int initialReputation,
                                 GuildStrategy strategy,
                                 boolean official,
                                 int generationSlot) {
}
