package solver;

import cache.VariablePool;

import java.util.Arrays;

/** The part of the old solver's system that rows call: error variables and the solved flag. */
public class LinearSystem {
   public boolean solved;
   public final VariablePool cache = new VariablePool();
   private int variablesId;

   /** A new error variable, registered in the pool under the next id. */
   public SolverVariable createErrorVariable(int strength) {
      SolverVariable variable = new SolverVariable();
      variable.type = VariableType.ERROR;
      variable.id = ++this.variablesId;
      if (variable.id >= this.cache.entries.length) {
         this.cache.entries = Arrays.copyOf(this.cache.entries, this.cache.entries.length * 2);
      }
      this.cache.entries[variable.id] = variable;
      return variable;
   }
}
