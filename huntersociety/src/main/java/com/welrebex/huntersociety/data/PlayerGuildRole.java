/*
 * Player ranks within a guild, ordered by authority from 0 to 4.
 */
package com.welrebex.huntersociety.data;

public enum PlayerGuildRole {
    UNAFFILIATED,
    MEMBER,
    OFFICER,
    VICE_MASTER,
    OWNER;

    public int authority() {
        return switch (this) {
            case UNAFFILIATED -> 0;
            case MEMBER -> 1;
            case OFFICER -> 2;
            case VICE_MASTER -> 3;
            case OWNER -> 4;
        };
    }

    /**
     * Compares authority levels, so OWNER satisfies every role; a null requirement always fails.
     */
    public boolean atLeast(PlayerGuildRole required) {
        return required != null && authority() >= required.authority();
    }
}
