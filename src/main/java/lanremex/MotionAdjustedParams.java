/*
 * Immutable value holding three tuning numbers: a rapid cell change count threshold, an unknown
 * tower grace period in milliseconds, and a jitter variance tolerance. equals compares the three
 * fields, using Double.compare for the double so NaN equals NaN and 0.0 differs from -0.0.
 * hashCode and toString also fold in a fixed 60000 ms value that no field stores.
 */
package lanremex;

public final class MotionAdjustedParams {

    public final int rapidCellChangeThreshold;
    public final long unknownTowerGraceMs;
    public final double jitterVarianceTolerance;

    public MotionAdjustedParams(int rapidCellChangeThreshold, long unknownTowerGraceMs, double jitterVarianceTolerance) {
        this.rapidCellChangeThreshold = rapidCellChangeThreshold;
        this.unknownTowerGraceMs = unknownTowerGraceMs;
        this.jitterVarianceTolerance = jitterVarianceTolerance;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MotionAdjustedParams)) {
            return false;
        }
        MotionAdjustedParams other = (MotionAdjustedParams) obj;
        return this.rapidCellChangeThreshold == other.rapidCellChangeThreshold
                && this.unknownTowerGraceMs == other.unknownTowerGraceMs
                && Double.compare(this.jitterVarianceTolerance, other.jitterVarianceTolerance) == 0;
    }

    @Override
    public final int hashCode() {
        // The rapid cell change window is fixed at 60000 ms.
        return Double.hashCode(this.jitterVarianceTolerance)
                + ((Long.hashCode(this.unknownTowerGraceMs) + ((Long.hashCode(60000L) + (Integer.hashCode(this.rapidCellChangeThreshold) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "MotionAdjustedParams(rapidCellChangeThreshold=" + this.rapidCellChangeThreshold + ", rapidCellChangeWindowMs=60000, unknownTowerGraceMs=" + this.unknownTowerGraceMs + ", jitterVarianceTolerance=" + this.jitterVarianceTolerance + ")";
    }
}
