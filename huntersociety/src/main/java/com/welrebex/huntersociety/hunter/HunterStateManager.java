/*
 * Applies every change to a hunter profile's life status and operational state and keeps the two
 * consistent. Injury sets INJURED with RECOVERING, recovery and revival return to ACTIVE, and
 * death forces IDLE while wiping injury, presence and reservation data. Each writer ignores a null
 * profile, and every writer except revive refuses to act on a DEAD profile, so death is undone
 * only through revive. injure, recover and revive finish by recalculating power through
 * HunterProgressionRules. normalize repairs a profile into the same combinations and reports
 * whether it changed anything.
 */
package com.welrebex.huntersociety.hunter;

import com.welrebex.huntersociety.data.HunterLifeStatus;
import com.welrebex.huntersociety.data.HunterOperationalState;
import com.welrebex.huntersociety.data.InjurySeverity;
import com.welrebex.huntersociety.data.SocietyHunterProfile;

/**
 * Central writer for rank-agnostic Society operational state.
 */
public final class HunterStateManager {
    private HunterStateManager() {}

    /**
     * A DEAD profile is pinned to IDLE whatever state is passed, and a null state also becomes
     * IDLE. Status and injury fields are not touched here, so the caller must keep the state in
     * step with them.
     */
    public static void setOperational(SocietyHunterProfile profile, HunterOperationalState state) {
        if (profile == null) return;
        if (profile.status == HunterLifeStatus.DEAD) {
            profile.operationalState = HunterOperationalState.IDLE;
            return;
        }
        profile.operationalState = state == null ? HunterOperationalState.IDLE : state;
    }

    /**
     * Ends an assignment. A hunter with injury days left, or still flagged INJURED, goes back to
     * RECOVERING instead of IDLE, so the injury stays in force after the release. Dead hunters are
     * left untouched.
     */
    public static void release(SocietyHunterProfile profile) {
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return;
        if (profile.injuryDaysRemaining > 0 || profile.status == HunterLifeStatus.INJURED) {
            profile.status = HunterLifeStatus.INJURED;
            profile.operationalState = HunterOperationalState.RECOVERING;
        } else {
            profile.status = HunterLifeStatus.ACTIVE;
            profile.operationalState = HunterOperationalState.IDLE;
        }
    }

    /**
     * Returns false without any change for a null or dead profile. Otherwise it merges the new
     * injury into any existing one and returns true.
     */
    public static boolean injure(SocietyHunterProfile profile, int days, InjurySeverity severity, String type,
                                 double mortalityRisk, long cycle, String outcome, String careerEvent) {
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return false;
        // Days are floored at 1, so a zero or negative duration still leaves the hunter injured
        // for one day.
        int safeDays = Math.max(1, days);
        // A null or NONE severity is lifted to MINOR, so a recorded injury always carries a real
        // severity.
        InjurySeverity safeSeverity = severity == null || severity == InjurySeverity.NONE
                ? InjurySeverity.MINOR : severity;
        // Durations merge by maximum, not by sum. A 3-day injury on a hunter with 5 days left
        // keeps 5, while a 7-day injury raises it to 7.
        profile.injuryDaysRemaining = Math.max(profile.injuryDaysRemaining, safeDays);
        profile.injuryOriginalDays = Math.max(profile.injuryOriginalDays, safeDays);
        // The type label follows the severity. It is replaced only when the new level is equal or
        // higher, so a minor wound does not overwrite the description of a worse one.
        if (profile.injurySeverity == null || safeSeverity.level() >= profile.injurySeverity.level()) {
            profile.injurySeverity = safeSeverity;
            profile.injuryType = type == null ? "" : type;
        }
        // Risk is clamped to 0..1 and then the highest value seen is kept. For example, an
        // existing 0.2 and a passed 1.5 give 1.0.
        profile.injuryMortalityRisk = Math.max(profile.injuryMortalityRisk,
                Math.max(0.0, Math.min(1.0, mortalityRisk)));
        // Unlike days and risk, the start cycle is reset to the latest injury, with negative
        // values clamped to 0.
        profile.injuryStartedCycle = Math.max(0L, cycle);
        profile.status = HunterLifeStatus.INJURED;
        profile.operationalState = HunterOperationalState.RECOVERING;
        // Counts every accepted call, including calls merged into an existing injury.
        profile.totalInjuries++;
        if (outcome != null && !outcome.isBlank()) profile.lastOutcome = outcome;
        if (careerEvent != null && !careerEvent.isBlank()) profile.addCareerEvent(careerEvent);
        HunterProgressionRules.recalculatePower(profile);
        return true;
    }

    /**
     * Standard recovery always ends in IDLE and records "recovered" as the outcome.
     */
    public static void recover(SocietyHunterProfile profile, long cycle, String careerEvent) {
        recover(profile, cycle, "recovered", careerEvent, false);
    }

    /**
     * Same as recover, except that a RETURNING state survives instead of dropping to IDLE, and the
     * caller supplies the outcome.
     */
    public static void recoverPreservingReturn(SocietyHunterProfile profile, long cycle, String outcome,
                                               String careerEvent) {
        recover(profile, cycle, outcome, careerEvent, true);
    }

    /**
     * Clears the injury and sets ACTIVE. A blank or null outcome falls back to "recovered".
     */
    private static void recover(SocietyHunterProfile profile, long cycle, String outcome,
                                String careerEvent, boolean preserveReturning) {
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return;
        // Read before the writes below, because they would otherwise discard the RETURNING state.
        boolean returning = preserveReturning
                && profile.operationalState == HunterOperationalState.RETURNING;
        profile.clearInjury();
        profile.status = HunterLifeStatus.ACTIVE;
        profile.operationalState = returning
                ? HunterOperationalState.RETURNING
                : HunterOperationalState.IDLE;
        profile.lastOutcome = outcome == null || outcome.isBlank() ? "recovered" : outcome;
        if (careerEvent != null && !careerEvent.isBlank()) profile.addCareerEvent(careerEvent);
        HunterProgressionRules.recalculatePower(profile);
    }

    /**
     * Accepts only DEAD profiles and returns false for living ones. It wipes injury, fatigue and
     * death records, using -1 as the no-death marker for cycle and game time.
     */
    public static boolean revive(SocietyHunterProfile profile, String outcome, String careerEvent) {
        if (profile == null || profile.status != HunterLifeStatus.DEAD) return false;
        profile.clearInjury();
        profile.status = HunterLifeStatus.ACTIVE;
        profile.operationalState = HunterOperationalState.IDLE;
        profile.combatFatigue = 0;
        profile.deathCycle = -1L;
        profile.deathGameTime = -1L;
        profile.deathCause = "";
        profile.deathKiller = "";
        profile.lastOutcome = outcome == null || outcome.isBlank() ? "revived" : outcome;
        if (careerEvent != null && !careerEvent.isBlank()) profile.addCareerEvent(careerEvent);
        HunterProgressionRules.recalculatePower(profile);
        return true;
    }

    /**
     * Returns false if the hunter is already dead, so a second death does not overwrite the first
     * cause or add another career event.
     */
    public static boolean markDead(SocietyHunterProfile profile, long cycle, long gameTime,
                                   String cause, String killer, String outcome, String careerEvent) {
        if (profile == null || profile.status == HunterLifeStatus.DEAD) return false;
        profile.status = HunterLifeStatus.DEAD;
        profile.operationalState = HunterOperationalState.IDLE;
        profile.injuryDaysRemaining = 0;
        profile.injuryOriginalDays = 0;
        profile.injurySeverity = InjurySeverity.NONE;
        profile.injuryType = "";
        profile.injuryMortalityRisk = 0.0;
        profile.injuryStartedCycle = -1L;
        // The cycle is clamped at 0, so a recorded death is never confused with the -1 that revive
        // writes. Game time is stored as given.
        profile.deathCycle = Math.max(0L, cycle);
        profile.deathGameTime = gameTime;
        profile.deathCause = cause == null ? "unknown" : cause;
        profile.deathKiller = killer == null ? "" : killer;
        // The default outcome embeds the cause. For example, a null cause gives "died:unknown".
        profile.lastOutcome = outcome == null || outcome.isBlank()
                ? "died:" + profile.deathCause : outcome;
        // Presence, public contract reservation and independent activity are all dropped, so the
        // profile carries none of them after death.
        profile.presenceEntityId = null;
        profile.presenceAnchored = false;
        profile.presenceAmbient = false;
        profile.presenceGroupId = null;
        profile.presenceExpiresTick = 0L;
        profile.clearPublicContractReservation();
        profile.clearIndependentWorldActivity();
        if (careerEvent != null && !careerEvent.isBlank()) profile.addCareerEvent(careerEvent);
        return true;
    }

    /**
     * Returns true only when at least one field was rewritten.
     */
    public static boolean normalize(SocietyHunterProfile profile) {
        if (profile == null) return false;
        boolean changed = false;
        // Missing status and state are defaulted first, so the checks below never see null.
        if (profile.status == null) {
            profile.status = HunterLifeStatus.ACTIVE;
            changed = true;
        }
        if (profile.operationalState == null) {
            profile.operationalState = HunterOperationalState.IDLE;
            changed = true;
        }
        // For dead profiles, injury, state and presence data are cleared and the method returns
        // early, skipping the rules for the living.
        if (profile.status == HunterLifeStatus.DEAD) {
            if (profile.injuryDaysRemaining != 0) { profile.injuryDaysRemaining = 0; changed = true; }
            if (profile.injuryOriginalDays != 0) { profile.injuryOriginalDays = 0; changed = true; }
            if (profile.injurySeverity != InjurySeverity.NONE) {
                profile.injurySeverity = InjurySeverity.NONE; changed = true;
            }
            if (!profile.injuryType.isBlank()) { profile.injuryType = ""; changed = true; }
            if (profile.injuryMortalityRisk != 0.0) { profile.injuryMortalityRisk = 0.0; changed = true; }
            if (profile.operationalState != HunterOperationalState.IDLE) {
                profile.operationalState = HunterOperationalState.IDLE; changed = true;
            }
            // presenceExpiresTick is reset only together with the other presence fields and is not
            // checked on its own.
            if (profile.presenceAnchored || profile.presenceEntityId != null
                    || profile.presenceAmbient || profile.presenceGroupId != null) {
                profile.presenceAnchored = false;
                profile.presenceEntityId = null;
                profile.presenceAmbient = false;
                profile.presenceGroupId = null;
                profile.presenceExpiresTick = 0L;
                changed = true;
            }
            return changed;
        }
        // Remaining injury days decide the outcome. They force INJURED, and any state other than
        // RETURNING or RECOVERING becomes RECOVERING, so a returning hunter keeps that state.
        if (profile.injuryDaysRemaining > 0) {
            if (profile.status != HunterLifeStatus.INJURED) { profile.status = HunterLifeStatus.INJURED; changed = true; }
            if (profile.operationalState != HunterOperationalState.RETURNING
                    && profile.operationalState != HunterOperationalState.RECOVERING) {
                profile.operationalState = HunterOperationalState.RECOVERING; changed = true;
            }
            // Here a missing or NONE severity becomes MODERATE, whereas injure lifts it to MINOR.
            if (profile.injurySeverity == null || profile.injurySeverity == InjurySeverity.NONE) {
                profile.injurySeverity = InjurySeverity.MODERATE; changed = true;
            }
        } else if (profile.status == HunterLifeStatus.INJURED) {
            // INJURED with no days left is a stale flag. The injury is cleared, and only
            // RECOVERING drops to IDLE, so other states such as RETURNING stay.
            profile.clearInjury();
            profile.status = HunterLifeStatus.ACTIVE;
            if (profile.operationalState == HunterOperationalState.RECOVERING) {
                profile.operationalState = HunterOperationalState.IDLE;
            }
            changed = true;
        }
        return changed;
    }
}
