/*
 * Immutable pair of an RSRP value and its millisecond timestamp, with value equality over both
 * fields; hashCode is the timestamp hash times 31 plus the RSRP hash, so equal readings hash
 * alike.
 */
package lanremex;

public final class SignalReading {

    public final int rsrp;
    public final long timestampMs;

    public SignalReading(int rsrp, long timestampMs) {
        this.timestampMs = timestampMs;
        this.rsrp = rsrp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignalReading)) {
            return false;
        }
        SignalReading other = (SignalReading) obj;
        // Two readings with the same RSRP but different timestamps are not equal.
        return this.timestampMs == other.timestampMs && this.rsrp == other.rsrp;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.rsrp)
                + (Long.hashCode(this.timestampMs) * 31);
    }

    @Override
    public final String toString() {
        return "SignalReading(timestampMs="
                + this.timestampMs
                + ", rsrp="
                + this.rsrp
                + ")";
    }
}
