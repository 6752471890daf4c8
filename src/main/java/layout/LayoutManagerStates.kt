package layout

// recyclerview layout-manager saved states; their fields are package-private in the served recyclerview.
// The int arrays stay unset (lateinit) when the parcel holds none.

/** LinearLayoutManager.SavedState. */
class LinearSavedState {
    var position = 0
    var offset = 0
    var fromEnd = false
}

/** StaggeredGridLayoutManager's FullSpanItem (package-private there). */
class FullSpanItem {
    var position = 0
    var gapDirection = 0
    var hasGap = false
    lateinit var gaps: IntArray
}

/** StaggeredGridLayoutManager.SavedState. */
class StaggeredGridSavedState {
    var anchorPosition = 0
    var visibleAnchorPosition = 0
    var spanOffsetsSize = 0
    lateinit var spanOffsets: IntArray
    var spanLookupSize = 0
    lateinit var spanLookup: IntArray
    var reverseLayout = false
    var anchorFromEnd = false
    var lastLayoutRtl = false
    var fullSpanItems: ArrayList<FullSpanItem>? = null
}
