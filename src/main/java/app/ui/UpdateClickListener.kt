/*
 * A long click shows a toast and starts the update check in the fragment's scope, returning true
 * to consume the event.
 */
package app.ui

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.launch

class UpdateClickListener(private val fragment: DetectionFragment) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        Toast.makeText(fragment.requireContext(), "Checking for updates…", Toast.LENGTH_SHORT).show()
        fragment.scope.launch {
            CheckUpdateCoroutine(fragment)
        }
        return true
    }
}
