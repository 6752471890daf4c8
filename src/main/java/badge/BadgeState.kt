/*
 * Holds a badge's saved settings as mutable properties with no behaviour of their own, so every
 * rule about their values lies with the code that reads and writes them.
 */
package badge

import java.util.Locale

/** material's BadgeState.State (newer than the served material 1.4.0): a badge's saved settings. */
class BadgeState {
    var badgeResId = 0
    /**
     * Each nullable property starts null, which lets a reader tell a value that was never set from
     * one set to zero or false.
     */
    var backgroundColor: Int? = null
    var badgeTextColor: Int? = null
    var badgeTextAppearanceResId: Int? = null
    var badgeShapeAppearanceResId: Int? = null
    var badgeShapeAppearanceOverlayResId: Int? = null
    var badgeWithTextShapeAppearanceResId: Int? = null
    var badgeWithTextShapeAppearanceOverlayResId: Int? = null
    /**
     * 255 is the top of the 0–255 alpha range, so a new state starts fully opaque.
     */
    var alpha = 255
    var text: String? = null
    /**
     * number, maxCharacterCount and maxNumber start at -2 rather than 0; the class never reads
     * them, so what -2 means is left to callers.
     */
    var number = -2
    var maxCharacterCount = -2
    var maxNumber = -2
    var contentDescriptionForText: String? = null
    var contentDescriptionNumberless: String? = null
    var contentDescriptionQuantityStrings = 0
    var badgeGravity: Int? = null
    var badgeHorizontalPadding: Int? = null
    var badgeVerticalPadding: Int? = null
    var horizontalOffsetWithoutText: Int? = null
    var verticalOffsetWithoutText: Int? = null
    var horizontalOffsetWithText: Int? = null
    var verticalOffsetWithText: Int? = null
    var largeFontVerticalOffsetAdjustment: Int? = null
    var additionalHorizontalOffset: Int? = null
    var additionalVerticalOffset: Int? = null
    var visible: Boolean? = null
    var numberLocale: Locale? = null
    var autoAdjustToWithinGrandparentBounds: Boolean? = null
}
