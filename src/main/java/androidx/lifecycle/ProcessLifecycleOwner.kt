package androidx.lifecycle

/**
 * Stand-in for lifecycle-process's ProcessLifecycleOwner (not served): started and resumed
 * activity counts, whether pause and stop were sent, and the process lifecycle.
 */
class ProcessLifecycleOwner : LifecycleOwner {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = true
    var stopSent = true
    val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry
}
