/*
 * Builds two lookup tables that turn an enum constant's ordinal into a dense case number. One is
 * for MotionState (STILL 1, WALKING 2, DRIVING 3, UNKNOWN 4) and one for ThreatLevel (CRITICAL 1,
 * SUSPICIOUS 2, ELEVATED 3, NORMAL 4). Both tables are filled once in the static initializer.
 */
package app.ui;

import lanremex.MotionState;
import com.priretor.models.ThreatLevel;

public abstract class CombinedSwitchMap {
   public static final int[] $SwitchMap$lanremex$MotionState;
   public static final int[] $SwitchMap$com$priretor$models$ThreatLevel;

   static {
      int[] map = new int[MotionState.values().length];
      $SwitchMap$lanremex$MotionState = map;

      try {
         // Each store sits in its own try, so a constant missing from the enum at run time leaves
         // only its own entry at 0 and the other stores still run.
         map[MotionState.STILL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$lanremex$MotionState[MotionState.WALKING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$lanremex$MotionState[MotionState.DRIVING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$lanremex$MotionState[MotionState.UNKNOWN.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }

      map = new int[ThreatLevel.values().length];
      $SwitchMap$com$priretor$models$ThreatLevel = map;

      try {
         map[ThreatLevel.CRITICAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.SUSPICIOUS.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.ELEVATED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$priretor$models$ThreatLevel[ThreatLevel.NORMAL.ordinal()] = 4;
      } catch (NoSuchFieldError e) {
      }
   }
}
