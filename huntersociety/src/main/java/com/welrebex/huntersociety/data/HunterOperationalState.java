/*
 * Activity states a hunter can be in, from idle through raiding to recovering.
 */
package com.welrebex.huntersociety.data;

public enum HunterOperationalState {
    IDLE,
    SEEKING_CONTRACT,
    WAITING_FOR_RAID,
    RAID_PREP,
    TRAVELING,
    TRAVELING_TO_GATE,
    RAIDING,
    SUPPORTING,
    RETURNING,
    MINING,
    TRAINING,
    RECOVERING
}
