package solver;

import java.util.ArrayList;

/**
 * A solver variable as the old constraint solver's rows use it (the served solver's rows are of
 * another type): id indexes the pool, definitionId is the row that defines it (-1 for none).
 */
public class SolverVariable {
   public int id = -1;
   public int definitionId = -1;
   public VariableType type;
   public boolean isConstant;
   public float constantValue;
   public int usageCount;
   public final ArrayList<LinearRow> rows = new ArrayList<>();

   public final void addToRow(LinearRow row) {
      if (!rows.contains(row)) {
         rows.add(row);
      }
   }

   public final void removeFromRow(LinearRow row) {
      rows.remove(row);
   }
}
