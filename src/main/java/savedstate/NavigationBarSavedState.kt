package savedstate

import com.google.android.material.internal.ParcelableSparseArray

/** material's NavigationBarPresenter.SavedState (package-private there): selected item and badge states. */
class NavigationBarSavedState {
    var selectedItemId = 0
    var badgeSavedStates: ParcelableSparseArray? = null
}
