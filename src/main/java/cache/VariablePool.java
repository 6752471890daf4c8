package cache;

import solver.SolverVariable;

/** The solver's variables indexed by id. */
public class VariablePool {
   public Object[] entries = new SolverVariable[32];
}
