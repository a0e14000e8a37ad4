/*
 * Lifecycle states of a recruitment offer; only THINKING counts as open.
 */
package com.welrebex.huntersociety.data;

public enum HunterRecruitmentOfferStatus {
    THINKING,
    ACCEPTED,
    DECLINED,
    WITHDRAWN,
    EXPIRED,
    LOST_TO_COMPETITOR,
    CANCELLED;

    public boolean open() {
        return this == THINKING;
    }

    /**
     * Maps null, blank or unknown names to THINKING instead of throwing; valueOf is
     * case-sensitive, so a lowercase name falls back too.
     */
    public static HunterRecruitmentOfferStatus safe(String raw) {
        if (raw == null || raw.isBlank()) return THINKING;
        try {
            return valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return THINKING;
        }
    }
}
