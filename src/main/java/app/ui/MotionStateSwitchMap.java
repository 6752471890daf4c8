/*
 * Holds one table mapping each MotionState ordinal to a case number: STILL 1, WALKING 2, DRIVING
 * 3, UNKNOWN 4. A constant missing at run time keeps the default 0, because each store is guarded
 * separately.
 */
package app.ui;

import lanremex.MotionState;

public abstract class MotionStateSwitchMap {
   public static final int[] $SwitchMap$lanremex$MotionState;

   static {
      int[] map = new int[MotionState.values().length];
      $SwitchMap$lanremex$MotionState = map;

      try {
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
   }
}
