package backpress

// Back-press and report-fully-drawn helpers of a newer androidx.activity than the served 1.2.4.

class BackCallback {
    var pending: Runnable? = null
}

class BackDispatcher {
    companion object {
        @JvmStatic fun dispatch(dispatcher: BackDispatcher) {}
    }
}
