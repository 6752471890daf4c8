/*
 * Rebuilds saved state objects from a Parcel, with one creator class serving many unrelated types.
 * The constructor's kind fixes the type that both methods produce. createFromParcel reads each
 * type's fields in a fixed order, which must match the order in which they were written, because a
 * Parcel has no field names and one misplaced read shifts every later value. newArray maps the
 * same kinds to arrays of the matching element type. Any kind without its own branch yields a
 * BadgeState in both methods.
 */
package app.parcel

import savedstate.NavigationBarSavedState
import counter.SavedCounter
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.BackStackRecordState
import androidx.fragment.app.LaunchedFragmentInfo
import androidx.fragment.app.SavedBackStackState
import androidx.fragment.app.SavedFragmentManagerState
import androidx.fragment.app.SavedFragmentState
import androidx.versionedparcelable.ParcelImpl
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.PickerConstraints
import com.google.android.material.datepicker.PickerMonth
import com.google.android.material.internal.ParcelableSparseArray
import layout.FullSpanItem
import layout.StaggeredGridSavedState
import layout.LinearSavedState
import widget.CheckedSavedState
import widget.CounterState
import badge.BadgeState
import java.util.Locale

/** Parcelable creator for several state types; [kind] selects which one. */
class MultiTypeParcelCreator(val kind: Int) : Parcelable.Creator<Any> {
    /**
     * Each branch builds its object by reading fields one by one or by handing the parcel to a
     * constructor or creator that reads itself, then returns it as Any, so callers must cast to
     * the type that kind implies.
     */
    override fun createFromParcel(source: Parcel): Any {
        when (kind) {
            0 -> {
                val t = ThreatAssessment(source)
                // The constructor is given the parcel before the boxed value is read, so anything
                // it consumes comes first in the stream; readValue can yield null, and a value of
                // another type fails the Int? cast.
                t.value = source.readValue(ThreatAssessment::class.java.classLoader) as Int?
                return t
            }
            13 -> {
                val s = LinearSavedState()
                s.position = source.readInt()
                s.offset = source.readInt()
                // Booleans travel as ints and only exactly 1 reads as true, so a written 2 would
                // read as false.
                s.fromEnd = 1 == source.readInt()
                return s
            }
            14 -> {
                val s = FullSpanItem()
                s.position = source.readInt()
                s.gapDirection = source.readInt()
                s.hasGap = 1 == source.readInt()
                // The element count precedes the array; a count of zero or less leaves gaps
                // unassigned, and readIntArray fills the array allocated here, so its size must
                // come from this count.
                val count = source.readInt()
                if (count > 0) { s.gaps = IntArray(count); source.readIntArray(s.gaps) }
                return s
            }
            15 -> {
                val s = StaggeredGridSavedState()
                s.anchorPosition = source.readInt()
                s.visibleAnchorPosition = source.readInt()
                val gc = source.readInt()
                // The size field is kept even when it is zero or negative, while the array is only
                // allocated for a positive count; the same holds for spanLookupSize below.
                s.spanOffsetsSize = gc
                if (gc > 0) { s.spanOffsets = IntArray(gc); source.readIntArray(s.spanOffsets) }
                val gr = source.readInt()
                s.spanLookupSize = gr
                if (gr > 0) { s.spanLookup = IntArray(gr); source.readIntArray(s.spanLookup) }
                s.reverseLayout = 1 == source.readInt()
                s.anchorFromEnd = 1 == source.readInt()
                s.lastLayoutRtl = 1 == source.readInt()
                // The list may come back null. Its elements load with the FullSpanItem class loader.
                s.fullSpanItems = source.readArrayList(FullSpanItem::class.java.classLoader) as ArrayList<FullSpanItem>?
                return s
            }
            // The whole payload is delegated to ParcelImpl's own creator, so this creator reads
            // nothing itself for this kind.
            18 -> return ParcelImpl.CREATOR.createFromParcel(source)
            10 -> {
                val year = source.readInt()
                val month = source.readInt()
                return PickerMonth.create(year, month)
            }
            11 -> {
                val code = source.readInt()
                // An int marker precedes the optional intent: 0 means null, and any other value
                // means an Intent follows, read directly through its CREATOR with no class name in
                // the stream.
                val intent = if (source.readInt() == 0) null
                    else Intent.CREATOR.createFromParcel(source)
                return ActivityResult(code, intent)
            }
            12 -> {
                // The sender must be present; a null read fails the non-null cast and throws.
                val sender = source.readParcelable<IntentSender>(IntentSender::class.java.classLoader) as IntentSender
                val fill = source.readParcelable<Intent>(Intent::class.java.classLoader)
                // The mask is read before the flags, but setFlags takes flags first and mask
                // second, so the two reads must not be swapped to match the call.
                val mask = source.readInt()
                val flags = source.readInt()
                return IntentSenderRequest.Builder(sender).setFillInIntent(fill).setFlags(flags, mask).build()
            }
            8 -> {
                val start = source.readParcelable<PickerMonth>(PickerMonth::class.java.classLoader)
                val end = source.readParcelable<PickerMonth>(PickerMonth::class.java.classLoader)
                val openAt = source.readParcelable<PickerMonth>(PickerMonth::class.java.classLoader)
                val validator = source.readParcelable<DateValidatorPointForward>(DateValidatorPointForward::class.java.classLoader)
                val firstDayOfWeek = source.readInt()
                // The read order is start, end, openAt, validator, firstDayOfWeek, but the
                // constructor takes validator before openAt.
                return PickerConstraints(start, end, validator, openAt, firstDayOfWeek)
            }
            // The validator is rebuilt from a single long, with nothing else in the stream.
            9 -> return DateValidatorPointForward.from(source.readLong())
            16 -> {
                val v = CounterState()
                v.count = source.readInt()
                return v
            }
            6 -> {
                // The manager state is nine reads in a fixed sequence of string lists, a typed
                // array, an int, a string and typed lists, each using the element type's CREATOR
                // directly.
                val l = SavedFragmentManagerState()
                l.active = source.createStringArrayList()
                l.added = source.createStringArrayList()
                l.backStack = source.createTypedArray(BackStackRecordState.CREATOR)
                l.backStackIndex = source.readInt()
                l.primaryNavActiveWho = source.readString()
                l.backStackStateKeys = source.createStringArrayList()
                l.backStackStates = source.createTypedArrayList(SavedBackStackState.CREATOR)
                l.launchedFragments = source.createTypedArrayList(LaunchedFragmentInfo.CREATOR)
                return l
            }
            // These three kinds rely entirely on the class's parcel constructor to read its own
            // fields.
            3 -> return BackStackRecordState(source)
            4 -> return SavedBackStackState(source)
            7 -> return SavedFragmentState(source)
            5 -> {
                val f = LaunchedFragmentInfo()
                f.who = source.readString()
                f.requestCode = source.readInt()
                return f
            }
            1 -> {
                val state = NavigationBarSavedState()
                state.selectedItemId = source.readInt()
                // The badge array is loaded with NavigationBarSavedState's class loader, not
                // ParcelableSparseArray's.
                state.badgeSavedStates = source.readParcelable<ParcelableSparseArray>(NavigationBarSavedState::class.java.classLoader)
                return state
            }
            17 -> {
                val flag = CheckedSavedState(source)
                // The flag is a single byte and any nonzero value reads as true.
                flag.checked = source.readByte() != 0.toByte()
                return flag
            }
            2 -> {
                // The constructor reads from the parcel first, so the count is the last value in
                // this kind's stream.
                val ss = SavedCounter(source)
                ss.count = source.readInt()
                return ss
            }
            else -> {
                // This branch also catches every kind not matched above. Nullable settings are
                // read with readSerializable so that an unset value comes back as null, and each
                // cast throws if the stored object has a different type.
                val s = BadgeState()
                s.badgeResId = source.readInt()
                s.backgroundColor = source.readSerializable() as Int?
                s.badgeTextColor = source.readSerializable() as Int?
                s.badgeTextAppearanceResId = source.readSerializable() as Int?
                s.badgeShapeAppearanceResId = source.readSerializable() as Int?
                s.badgeShapeAppearanceOverlayResId = source.readSerializable() as Int?
                s.badgeWithTextShapeAppearanceResId = source.readSerializable() as Int?
                s.badgeWithTextShapeAppearanceOverlayResId = source.readSerializable() as Int?
                s.alpha = source.readInt()
                // The text and the two content-description strings may be null; the ints between
                // them are plain reads with no null marker.
                s.text = source.readString()
                s.number = source.readInt()
                s.maxCharacterCount = source.readInt()
                s.maxNumber = source.readInt()
                s.contentDescriptionForText = source.readString()
                s.contentDescriptionNumberless = source.readString()
                s.contentDescriptionQuantityStrings = source.readInt()
                // A second run of nullable settings follows, ending with the visibility Boolean,
                // the number Locale and the bounds Boolean, in that order.
                s.badgeGravity = source.readSerializable() as Int?
                s.badgeHorizontalPadding = source.readSerializable() as Int?
                s.badgeVerticalPadding = source.readSerializable() as Int?
                s.horizontalOffsetWithoutText = source.readSerializable() as Int?
                s.verticalOffsetWithoutText = source.readSerializable() as Int?
                s.horizontalOffsetWithText = source.readSerializable() as Int?
                s.verticalOffsetWithText = source.readSerializable() as Int?
                s.largeFontVerticalOffsetAdjustment = source.readSerializable() as Int?
                s.additionalHorizontalOffset = source.readSerializable() as Int?
                s.additionalVerticalOffset = source.readSerializable() as Int?
                s.visible = source.readSerializable() as Boolean?
                s.numberLocale = source.readSerializable() as Locale?
                s.autoAdjustToWithinGrandparentBounds = source.readSerializable() as Boolean?
                return s
            }
        }
    }

    /**
     * The returned array's runtime element type is the specific class for the kind, so although it
     * is typed Array<Any?>, storing an object of another type in it throws ArrayStoreException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> = when (kind) {
        0 -> arrayOfNulls<ThreatAssessment>(size)
        13 -> arrayOfNulls<LinearSavedState>(size)
        14 -> arrayOfNulls<FullSpanItem>(size)
        15 -> arrayOfNulls<StaggeredGridSavedState>(size)
        18 -> arrayOfNulls<ParcelImpl>(size)
        10 -> arrayOfNulls<PickerMonth>(size)
        11 -> arrayOfNulls<ActivityResult>(size)
        12 -> arrayOfNulls<IntentSenderRequest>(size)
        8 -> arrayOfNulls<PickerConstraints>(size)
        9 -> arrayOfNulls<DateValidatorPointForward>(size)
        16 -> arrayOfNulls<CounterState>(size)
        6 -> arrayOfNulls<SavedFragmentManagerState>(size)
        3 -> arrayOfNulls<BackStackRecordState>(size)
        4 -> arrayOfNulls<SavedBackStackState>(size)
        7 -> arrayOfNulls<SavedFragmentState>(size)
        5 -> arrayOfNulls<LaunchedFragmentInfo>(size)
        1 -> arrayOfNulls<NavigationBarSavedState>(size)
        17 -> arrayOfNulls<CheckedSavedState>(size)
        2 -> arrayOfNulls<SavedCounter>(size)
        else -> arrayOfNulls<BadgeState>(size)
    } as Array<Any?>
}
