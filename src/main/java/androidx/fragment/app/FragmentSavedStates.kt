package androidx.fragment.app

import android.os.Parcel
import android.os.Parcelable

// Stand-ins for fragment's package-private saved states of a newer fragment than the served 1.3.6.
// Only the fields MultiTypeParcelCreator sets are kept. Where 1.3.6 has a class of the same name
// (FragmentManagerState, BackStackState, FragmentState), the stand-in is called Saved... instead.

class LaunchedFragmentInfo {
    var who: String? = null
    var requestCode = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<LaunchedFragmentInfo> {
            override fun createFromParcel(source: Parcel) = LaunchedFragmentInfo().also { it.who = source.readString(); it.requestCode = source.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<LaunchedFragmentInfo>(size)
        }
    }
}

class SavedFragmentManagerState {
    var active: ArrayList<String>? = null
    var added: ArrayList<String>? = null
    var backStack: Array<BackStackRecordState>? = null
    var backStackIndex = 0
    var primaryNavActiveWho: String? = null
    var backStackStateKeys: ArrayList<String>? = null
    var backStackStates: ArrayList<SavedBackStackState>? = null
    var launchedFragments: ArrayList<LaunchedFragmentInfo>? = null
}

class BackStackRecordState(source: Parcel) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<BackStackRecordState> {
            override fun createFromParcel(source: Parcel) = BackStackRecordState(source)
            override fun newArray(size: Int) = arrayOfNulls<BackStackRecordState>(size)
        }
    }
}

class SavedBackStackState(source: Parcel) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<SavedBackStackState> {
            override fun createFromParcel(source: Parcel) = SavedBackStackState(source)
            override fun newArray(size: Int) = arrayOfNulls<SavedBackStackState>(size)
        }
    }
}

class SavedFragmentState(source: Parcel)
