package lanremex;

import app.renralix.CellTowerDatabase;

public enum MotionState {
    STILL("Still"),
    WALKING("Walking"),
    DRIVING("Driving"),
    UNKNOWN("Unknown");

    private static final z1.a_2 $ENTRIES;

    private final String label;

    static {
        MotionState[] entries = values();
        // Built once in declaration order, STILL first and UNKNOWN last.
        $ENTRIES = CellTowerDatabase.createEnumEntries(entries);
    }

    MotionState(String label) {
        this.label = label;
    }

    public static z1.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * Display text, e.g. "Driving" for DRIVING.
     */
    public final String getLabel() {
        return this.label;
    }
}
