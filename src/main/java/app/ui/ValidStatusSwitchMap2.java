/*
 * Same single-entry table: VALID's ordinal maps to case 1, and all other LicenseStatus ordinals
 * stay 0.
 */
package app.ui;

import license.LicenseStatus;

public abstract class ValidStatusSwitchMap2 {
   public static final int[] $SwitchMap$license$LicenseStatus;

   static {
      int[] map = new int[LicenseStatus.values().length];
      $SwitchMap$license$LicenseStatus = map;

      try {
         map[LicenseStatus.VALID.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
   }
}
