package lanremex

object SystemConfig {
    /** Jamming patterns older than this (5 minutes) are dropped. */
    const val JAMMING_WINDOW = 300_000L
}
