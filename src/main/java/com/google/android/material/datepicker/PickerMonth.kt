package com.google.android.material.datepicker

import android.os.Parcel
import android.os.Parcelable

// Stand-ins for material's datepicker Month (package-private in material 1.4.0) and for the
// five-argument CalendarConstraints of a newer material.

class PickerMonth(val year: Int, val month: Int) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(year)
        dest.writeInt(month)
    }

    companion object {
        @JvmStatic fun create(year: Int, month: Int) = PickerMonth(year, month)
    }
}

class PickerConstraints(val start: PickerMonth?, val end: PickerMonth?, val validator: DateValidatorPointForward?, val openAt: PickerMonth?, val firstDayOfWeek: Int)
