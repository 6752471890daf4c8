package detection

/**
 * Per-server latency state: the bootstrap [baseline] (frozen once [ready]) with its statistics,
 * and the rolling window of [current] RTTs.
 */
class BaselineState {
    @Volatile var ready = false
    val baseline = ArrayList<Double>()
    val current = ArrayList<Double>()
    var baselineMean = 0.0
    var baselineStdDev = 1.0
    var baselineSkew = 0.0
    var baselineKurtosis = 0.0
}
