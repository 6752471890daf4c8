/*
 * Holds one linear equation, printed by toString as variable = constant + sum of coefficient times
 * variable, with the terms kept in a TermTable. Builder methods fill a fresh row for an inequality
 * with a slack variable, or add a pair of error terms. pivot makes a chosen variable the row's
 * subject and rescales the rest. The substitute methods fold in constant variables or other rows'
 * definitions, and flag the system solved when the row runs out of terms.
 */
package solver;

import cache.VariablePool;

import java.util.ArrayList;

public class LinearRow {
   public SolverVariable variable;
   public float constant;
   public boolean simple;
   public final ArrayList pool;
   public final TermTable terms;

   public LinearRow(VariablePool cache) {
      this.variable = null;
      this.constant = 0.0F;
      this.pool = new ArrayList();
      this.simple = false;
      this.terms = new TermTable(this, cache);
   }

   /**
    * Adds two variables made by the system at the given strength, one with coefficient +1 and one
    * with -1.
    */
   public final void addError(LinearSystem system, int strength) {
      this.terms.put(system.createErrorVariable(strength), 1.0F);
      this.terms.put(system.createErrorVariable(strength), -1.0F);
   }

   /**
    * The constant takes the margin's absolute value, and a negative margin flips every sign.
    * Margin 3 gives constant 3 with -first + second + slack; margin -3 gives constant 3 with first
    * - second - slack. Margin 0 leaves the constant as it was.
    */
   public final void createRowLowerThan(SolverVariable first, SolverVariable second, SolverVariable slack, int margin) {
      boolean inverse = false;
      if (margin != 0) {
         int amount = margin;
         if (margin < 0) {
            amount = margin * -1;
            inverse = true;
         }

         this.constant = (float)amount;
      }

      if (!inverse) {
         this.terms.put(first, -1.0F);
         this.terms.put(second, 1.0F);
         this.terms.put(slack, 1.0F);
      } else {
         this.terms.put(first, 1.0F);
         this.terms.put(second, -1.0F);
         this.terms.put(slack, -1.0F);
      }
   }

   /**
    * Same as createRowLowerThan except that the slack's sign is reversed: margin 3 gives -first +
    * second - slack.
    */
   public final void createRowGreaterThan(SolverVariable first, SolverVariable second, SolverVariable slack, int margin) {
      boolean inverse = false;
      if (margin != 0) {
         int amount = margin;
         if (margin < 0) {
            amount = margin * -1;
            inverse = true;
         }

         this.constant = (float)amount;
      }

      if (!inverse) {
         this.terms.put(first, -1.0F);
         this.terms.put(second, 1.0F);
         this.terms.put(slack, -1.0F);
      } else {
         this.terms.put(first, 1.0F);
         this.terms.put(second, -1.0F);
         this.terms.put(slack, 1.0F);
      }
   }

   public SolverVariable pickPivot(boolean[] avoid) {
      return this.pickPivotExcluding(avoid, null);
   }

   public boolean isEmpty() {
      return this.variable == null && this.constant == 0.0F && this.terms.getSize() == 0;
   }

   /** Returns the slack or error variable with the most negative coefficient, skipping avoided ones. */
   public final SolverVariable pickPivotExcluding(boolean[] avoid, SolverVariable exclude) {
      int count = this.terms.getSize();
      SolverVariable candidate = null;
      float best = 0.0F;

      for (int i = 0; i < count; ++i) {
         float amount = this.terms.getValueAtIndex(i);
         // Only negative coefficients qualify, and avoid is indexed by variable id. Null comes
         // back when no slack or error term qualifies. Example: -2 on a slack and -3 on an error
         // pick the error.
         if (amount < 0.0F) {
            SolverVariable current = this.terms.getVariableAtIndex(i);
            if ((avoid == null || !avoid[current.id]) && current != exclude) {
               VariableType type = current.type;
               if ((type == VariableType.SLACK || type == VariableType.ERROR) && amount < best) {
                  best = amount;
                  candidate = current;
               }
            }
         }
      }

      return candidate;
   }

   public final void pivot(SolverVariable entering) {
      SolverVariable previous = this.variable;
      if (previous != null) {
         // The old subject moves into the terms with -1, turning v = c + sum into 0 = c + sum - v,
         // and loses its definition id.
         this.terms.put(previous, -1.0F);
         this.variable.definitionId = -1;
         this.variable = null;
      }

      // Solving for the entering variable divides by the negated coefficient it had; a coefficient
      // of -2 halves the constant and every term.
      float amount = this.terms.remove(entering, true) * -1.0F;
      this.variable = entering;
      if (amount != 1.0F) {
         this.constant /= amount;
         this.terms.divideAll(amount);
      }
   }

   public final void substituteVariable(LinearSystem system, SolverVariable replaced, boolean updateRows) {
      // Only constant variables are folded in. A coefficient of 2 and a constantValue of 10 add 20
      // to the constant.
      if (replaced != null && replaced.isConstant) {
         float amount = this.terms.getCoefficient(replaced);
         this.constant += replaced.constantValue * amount;
         this.terms.remove(replaced, updateRows);
         if (updateRows) {
            replaced.removeFromRow(this);
         }

         if (this.terms.getSize() == 0) {
            this.simple = true;
            system.solved = true;
         }
      }
   }

   public void substituteRow(LinearSystem system, LinearRow definition, boolean updateRows) {
      // amount is the coefficient the defined variable had here; with 3 and a definition constant
      // of 4, the constant grows by 12.
      float amount = this.terms.substitute(definition, updateRows);
      this.constant += definition.constant * amount;
      if (updateRows) {
         definition.variable.removeFromRow(this);
      }

      if (this.variable != null && this.terms.getSize() == 0) {
         this.simple = true;
         system.solved = true;
      }
   }

   @Override
   public String toString() {
      // For subject x, constant 3, y with 1 and z with -2 this prints "x = 3.0 + y - 2.0 z"; an
      // empty row prints "0 = 0.0".
      String text = (this.variable == null ? "0" : "" + this.variable) + " = ";
      boolean added = false;
      if (this.constant != 0.0F) {
         text = text + this.constant;
         added = true;
      }

      int count = this.terms.getSize();

      for (int i = 0; i < count; ++i) {
         SolverVariable current = this.terms.getVariableAtIndex(i);
         if (current != null) {
            float amount = this.terms.getValueAtIndex(i);
            if (amount != 0.0F) {
               String name = current.toString();
               if (!added) {
                  if (amount < 0.0F) {
                     text = text + "- ";
                     amount *= -1.0F;
                  }
               } else if (amount > 0.0F) {
                  text = text + " + ";
               } else {
                  text = text + " - ";
                  amount *= -1.0F;
               }

               if (amount == 1.0F) {
                  text = text + name;
               } else {
                  text = text + amount + " " + name;
               }

               added = true;
            }
         }
      }

      return !added ? text + "0.0" : text;
   }
}
