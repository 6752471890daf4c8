package dropdown

import android.widget.AutoCompleteTextView

// Dropdown end-icon helpers of a newer material than the served 1.4.0.

class ExposedDropdownMenu(val autoCompleteTextView: AutoCompleteTextView) {
    var lastShowing = false

    /** setEndIconChecked in the library; there is no end icon here. */
    fun update(checked: Boolean) {}
}

class DropdownHelper {
    fun update(animate: Boolean) {}
}
