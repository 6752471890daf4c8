package detection

/**
 * Tracks the radio log monitor's state and flags the sampling window as
 * compromised while a fake-EPC condition, or one of the MUXTrace monitor's, is reported.
 */
internal val DetectionEngine.collectSamplingState: suspend () -> Unit
    get() = {
    radioLogMonitor.stateFlow.collect { state ->
        compromisedSamplingDetected = state.fakeEpcDetected || muxTraceMonitor.stateFlow.value.compromised
    }
}
