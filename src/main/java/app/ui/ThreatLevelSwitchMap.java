/*
 * Maps each ThreatLevel ordinal to a case number: NORMAL 1, ELEVATED 2, SUSPICIOUS 3, CRITICAL 4.
 * This order is the reverse of the ThreatLevel table in CombinedSwitchMap, so the two tables
 * cannot be swapped for one another.
 */
package app.ui;

import com.priretor.models.ThreatLevel;

public abstract class ThreatLevelSwitchMap {
   public static final int[] $SwitchMap$com$priretor$models$ThreatLevel;

   static {
      int[] map = new int[ThreatLevel.values().length];
      $SwitchMap$com$priretor$models$ThreatLevel = map;

      try {
         map[ThreatLevel.NORMAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.ELEVATED.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.SUSPICIOUS.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.CRITICAL.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
   }
}
