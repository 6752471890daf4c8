package com.priretor.models

/**
 * Kinds of anomaly the detectors report. [weight] scales an event's confidence in
 * AnomalyCorrelator.combinedConfidence; [label] is the readable name.
 */
enum class AnomalyType(val weight: Double, val label: String) {
    UNKNOWN_CELL(0.6, "Unknown cell"),
    CELL_CHANGE(0.2, "Cell change"),
    RAPID_CELL_CHANGE(0.6, "Rapid cell changes"),
    DOWNGRADE_2G(0.8, "2G downgrade"),
    MCC_MNC_ANOMALY(0.9, "MCC/MNC anomaly"),
    SIGNAL_ANOMALY(0.5, "Signal anomaly"),
    JAMMING_DETECTED(0.9, "Jamming detected"),
    JITTER_SHIFT(0.7, "Jitter shift"),
    REAUTH_INFERRED(0.6, "Re-authentication inferred"),
    GUTI_REALLOC_INFERRED(0.5, "GUTI reallocation inferred"),
    TAU_INFERRED(0.4, "Tracking area update inferred"),
    NAS_REJECT(0.9, "NAS reject"),
    FORCED_REREG(0.8, "Forced re-registration"),
    MODEM_RAT_DOWNGRADE(0.9, "Modem RAT downgrade"),
    EMM_CAUSE_SUSPICIOUS(0.8, "Suspicious EMM cause"),
    NAS_IDENTITY_REQUEST(1.0, "NAS identity request"),
    PAGING_IDENTITY(0.9, "Paging by identity"),
    PAGING_OBSERVED(0.3, "Paging observed"),
    ACCESS_BARRING_ANOMALY(0.6, "Access barring anomaly"),
}
