/*
 * Lists the four life states a hunter can be recorded with.
 */
package com.welrebex.huntersociety.data;

public enum HunterLifeStatus {
    ACTIVE,
    INJURED,
    RETIRED,
    DEAD
}
