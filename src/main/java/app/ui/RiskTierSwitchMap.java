/*
 * Maps each RiskTier ordinal to a case number (TIER_1 1, TIER_2 2, TIER_3 3) in a table filled
 * once. A constant absent at run time keeps entry 0.
 */
package app.ui;

import app.diagnostics.RiskTier;

public abstract class RiskTierSwitchMap {
   public static final int[] $SwitchMap$app$diagnostics$RiskTier;

   static {
      int[] map = new int[RiskTier.values().length];
      $SwitchMap$app$diagnostics$RiskTier = map;

      try {
         map[RiskTier.TIER_1.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$app$diagnostics$RiskTier[RiskTier.TIER_2.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$app$diagnostics$RiskTier[RiskTier.TIER_3.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }
   }
}
