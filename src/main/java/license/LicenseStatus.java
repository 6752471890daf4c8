package license;

import app.renralix.CellTowerDatabase;

public enum LicenseStatus {
    VALID,
    EXPIRED,
    INVALID,
    NO_LICENSE,
    NETWORK_ERROR,
    MAX_DEVICES;

    /**
     * Built once from values(), so entries follow declaration order.
     */
    private static final z1.a_2 $ENTRIES = CellTowerDatabase.createEnumEntries(values());

    public static z1.a_2 getEntries() {
        return $ENTRIES;
    }
}
