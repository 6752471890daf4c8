package androidx.fragment.app

import android.os.Parcel
import android.os.Parcelable

// Stand-ins for fragment's package-private saved states of a newer fragment than the served 1.3.6:
// Z_2 LaunchedFragmentInfo, e0_2 FragmentManagerState, b_2 BackStackRecordState, c_2 BackStackState,
// i0_2 FragmentState. Only the fields MultiTypeParcelCreator sets are kept.

class Z_2 {
    var b: String? = null
    var c = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Z_2> {
            override fun createFromParcel(source: Parcel) = Z_2().also { it.b = source.readString(); it.c = source.readInt() }
            override fun newArray(size: Int) = arrayOfNulls<Z_2>(size)
        }
    }
}

class e0_2 {
    var b: ArrayList<String>? = null
    var c: ArrayList<String>? = null
    var d: Array<b_2>? = null
    var e = 0
    var f: String? = null
    var g: ArrayList<String>? = null
    var h: ArrayList<c_2>? = null
    var i: ArrayList<Z_2>? = null
}

class b_2(source: Parcel) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<b_2> {
            override fun createFromParcel(source: Parcel) = b_2(source)
            override fun newArray(size: Int) = arrayOfNulls<b_2>(size)
        }
    }
}

class c_2(source: Parcel) {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<c_2> {
            override fun createFromParcel(source: Parcel) = c_2(source)
            override fun newArray(size: Int) = arrayOfNulls<c_2>(size)
        }
    }
}

class i0_2(source: Parcel)
