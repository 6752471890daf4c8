package app.ui

/**
 * Refreshes the cell map (marker, header, motion label) and posts itself again 5 s later; the
 * fragment removes it in onPause and onDestroyView.
 */
class RefreshRunnable(private val fragment: CellMapFragment) : Runnable {
    override fun run() {
        fragment.updateMap(centerOn = false)
        fragment.updateMotionLabel()
        fragment.handler.postDelayed(this, 5000)
    }
}
