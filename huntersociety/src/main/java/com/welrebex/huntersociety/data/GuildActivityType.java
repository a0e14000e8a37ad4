/*
 * Kinds of activity a guild can be engaged in.
 */
package com.welrebex.huntersociety.data;

public enum GuildActivityType {
    IDLE, SCOUTING, PREPARING_RAID, RAID, RECOVERY, RECRUITMENT, TRAINING, FINANCE
}
