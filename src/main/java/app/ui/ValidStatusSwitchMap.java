/*
 * Maps the VALID LicenseStatus ordinal to case 1; every other status keeps 0 in the table.
 */
package app.ui;

import license.LicenseStatus;

public abstract class ValidStatusSwitchMap {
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
