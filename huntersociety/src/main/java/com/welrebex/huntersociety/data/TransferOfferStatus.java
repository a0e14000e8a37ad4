/*
 * States of a transfer offer; only the first two count as open.
 */
package com.welrebex.huntersociety.data;

public enum TransferOfferStatus {
    PENDING_PLAYER,
    HUNTER_THINKING,
    ACCEPTED,
    REJECTED,
    EXPIRED,
    COMPLETED,
    CANCELLED
}
