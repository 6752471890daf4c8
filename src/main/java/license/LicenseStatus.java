/*
 * Six license check outcomes, with getEntries returning an EnumEntries list built once from
 * values() when the class loads.
 */
package license;


public enum LicenseStatus {
    VALID,
    EXPIRED,
    INVALID,
    NO_LICENSE,
    NETWORK_ERROR,
    MAX_DEVICES;

    private static final kotlin.enums.EnumEntries<LicenseStatus> $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<LicenseStatus> getEntries() {
        return $ENTRIES;
    }
}
