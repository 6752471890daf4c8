/*
 * Location listener whose updates are received and discarded.
 */
package lanremex

import android.location.Location
import android.location.LocationListener

/** No-op LocationListener. */
class NoOpLocationListener : LocationListener {
  override fun onLocationChanged(location: Location) {}
}
