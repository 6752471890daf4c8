package com.google.android.material.datepicker

import android.os.Parcel
import android.os.Parcelable

// Stand-ins for material's datepicker Month (package-private in material 1.4.0) and for the
// five-argument CalendarConstraints of a newer material.

class o(val year: Int, val month: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(year)
        dest.writeInt(month)
    }

    companion object {
        @JvmStatic fun a(year: Int, month: Int) = o(year, month)
    }
}

class b_2(val start: o?, val end: o?, val validator: DateValidatorPointForward?, val openAt: o?, val firstDayOfWeek: Int)
