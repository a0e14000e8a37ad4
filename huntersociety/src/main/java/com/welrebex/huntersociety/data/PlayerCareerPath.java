/*
 * Career paths a player can follow, with UNCHOSEN as the state before one is picked.
 */
package com.welrebex.huntersociety.data;

public enum PlayerCareerPath {
    UNCHOSEN,
    RANKER,
    GUILD_MASTER
}
