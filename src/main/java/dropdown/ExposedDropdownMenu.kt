package dropdown

import android.widget.AutoCompleteTextView

// Dropdown end-icon helpers of a newer material than the served 1.4.0.

class ExposedDropdownMenu(val autoCompleteTextView: AutoCompleteTextView) {
    var lastShowing = false

    /** There is no end icon here. */
    fun setEndIconChecked(checked: Boolean) {}
}

class DropdownHelper {
    fun update(animate: Boolean) {}
}
