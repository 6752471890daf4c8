package detection

/**
 * A probe endpoint: host, port and display label.
 */
data class ProbeTarget(val host: String, val port: Int = 443, val label: String, val minRttMs: Double = 0.0) {
    /**
     * Lists the same fields as the generated toString, under the "Target" name.
     */
    override fun toString(): String = "Target(host=$host, port=$port, label=$label, minRttMs=$minRttMs)"
}
