package savedstate

import com.google.android.material.internal.ParcelableSparseArray

/** material's NavigationBarPresenter.SavedState (package-private there): selected item and badge states. */
class ParcelableState {
    var value = 0
    var icon: ParcelableSparseArray? = null
}
