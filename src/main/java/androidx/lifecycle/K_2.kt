package androidx.lifecycle

/**
 * Stand-in for lifecycle-process's ProcessLifecycleOwner (not served): b started and c resumed
 * activity counts, d pause sent, e stop sent, g the process lifecycle.
 */
class K_2 : LifecycleOwner {
    var b = 0
    var c = 0
    var d = true
    var e = true
    val g = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = g
}
