/*
 * Four motion categories, each carrying a display label returned by getLabel; getEntries exposes
 * an EnumEntries list built once from values() in the static initializer.
 */
package lanremex;

public enum MotionState {
    STILL("Still"),
    WALKING("Walking"),
    DRIVING("Driving"),
    UNKNOWN("Unknown");

    private static final kotlin.enums.EnumEntries $ENTRIES;

    private final String label;

    static {
        MotionState[] entries = values();
        $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(entries);
    }

    MotionState(String label) {
        this.label = label;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
