package detection

/**
 * Folds the MUXTrace monitor's independent condition flags into the
 * engine's compromised-sampling flag.
 */
internal val DetectionEngine.collectSecondaryState: suspend () -> Unit
    get() = {
    muxTraceMonitor.stateFlow.collect { state ->
        compromisedSamplingDetected = compromisedSamplingDetected || state.compromised
    }
}
