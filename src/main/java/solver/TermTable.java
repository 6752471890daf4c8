/*
 * Stores a row's terms as a singly linked list threaded through three parallel arrays (variable
 * ids, coefficients and next-slot links), kept in ascending id order. Slots freed by removal are
 * marked -1 and reused before the arrays double. Adding a term raises the variable's usage count
 * and registers the owning row with it. Removing a term lowers the count and, unless told
 * otherwise, unregisters the row. The cache's entries array turns stored ids back into variables.
 * Position-based reads walk the list from head, so reading index i costs i steps.
 */
package solver;

import cache.VariablePool;

import java.util.Arrays;

/**
 * Linked list of (variable, coefficient) terms stored in parallel arrays.
 */
public final class TermTable {
   /**
    * Its entries array is indexed by variable id to recover SolverVariable objects from stored
    * ids.
    */
   public final VariablePool cache;
   public int capacity;
   /**
    * Coefficient held in each slot.
    */
   public float[] constants;
   /**
    * While false, tail is the highest slot handed out; once true, tail names the most recently
    * freed slot instead.
    */
   public boolean full;
   /**
    * First slot of the list, or -1 when the list is empty.
    */
   public int head;
   public int[] nextIndices;
   public final LinearRow owner;
   /**
    * Number of live terms; every list walk stops after this many steps as well as at -1.
    */
   public int size;
   public int tail;
   /**
    * Variable id per slot, or -1 for a freed slot.
    */
   public int[] variables;

   public TermTable(LinearRow owner, VariablePool cache) {
      this.size = 0;
      this.capacity = 8;
      this.variables = new int[8];
      this.nextIndices = new int[8];
      this.constants = new float[8];
      this.head = -1;
      this.tail = -1;
      this.full = false;
      this.owner = owner;
      this.cache = cache;
   }

   /**
    * Adds value to the variable's coefficient rather than replacing it. Values within 0.001 of
    * zero are ignored; for example, 0.0005 leaves the table unchanged.
    */
   public final void addVariable(SolverVariable variable, float value, boolean removeFromDefinition) {
      if (value > -0.001F && value < 0.001F) {
         return;
      }

      int current = this.head;
      LinearRow row = this.owner;
      // An empty list always restarts at slot 0.
      if (current == -1) {
         this.head = 0;
         this.constants[0] = value;
         this.variables[0] = variable.id;
         this.nextIndices[0] = -1;
         variable.usageCount++;
         variable.addToRow(row);
         ++this.size;
         if (!this.full) {
            int newTail = ++this.tail;
            int[] ids = this.variables;
            if (newTail >= ids.length) {
               this.full = true;
               this.tail = ids.length - 1;
            }
         }
         return;
      }

      int counter = 0;
      int previous = -1;
      for (; current != -1 && counter < this.size; current = this.nextIndices[current], counter++) {
         int currentId = this.variables[current];
         int id = variable.id;
         if (currentId == id) {
            float[] values = this.constants;
            float sum = values[current] + value;
            // A sum that nearly cancels counts as zero. For example, 0.5 plus -0.5005 gives
            // -0.0005, which is zeroed and unlinks the term.
            if (sum > -0.001F && sum < 0.001F) {
               sum = 0.0F;
            }

            values[current] = sum;
            if (sum == 0.0F) {
               if (current == this.head) {
                  this.head = this.nextIndices[current];
               } else {
                  int[] next = this.nextIndices;
                  next[previous] = next[current];
               }

               // removeFromDefinition only decides whether the row is unregistered; the usage
               // count always drops.
               if (removeFromDefinition) {
                  variable.removeFromRow(row);
               }

               // The freed slot is marked -1. Once the arrays are full, tail points at the most
               // recently freed slot, which becomes the next candidate for reuse.
               this.variables[current] = -1;
               if (this.full) {
                  this.tail = current;
               }

               variable.usageCount--;
               --this.size;
            }

            return;
         }

         // previous ends as the last slot with a smaller id, so the new term is linked after it
         // and the ascending order holds. If no id is smaller, the term becomes the new head.
         if (currentId < id) {
            previous = current;
         }
      }

      // Slot choice: before the arrays fill, the slot after tail. Once full, the last freed slot
      // if it is still free, otherwise an index past the end.
      int availableIndex = this.tail;
      int afterTail = availableIndex + 1;
      if (this.full) {
         int[] ids = this.variables;
         if (ids[availableIndex] != -1) {
            availableIndex = ids.length;
         }
      } else {
         availableIndex = afterTail;
      }

      // Look for a free slot before growing the arrays
      int[] ids = this.variables;
      // With fewer terms than slots, the first -1 slot is taken before the arrays grow.
      if (availableIndex >= ids.length && this.size < ids.length) {
         for (int i = 0; i < this.variables.length; i++) {
            if (this.variables[i] == -1) {
               availableIndex = i;
               break;
            }
         }
      }

      // Growing doubles capacity and copies all three arrays. With 8 slots in use, the new term
      // lands in slot 8 of 16, and tail, set to 7 here, advances to 8 below.
      if (availableIndex >= this.variables.length) {
         availableIndex = this.variables.length;
         this.capacity *= 2;
         this.full = false;
         this.tail = availableIndex - 1;
         this.constants = Arrays.copyOf(this.constants, this.capacity);
         this.variables = Arrays.copyOf(this.variables, this.capacity);
         this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
      }

      this.variables[availableIndex] = variable.id;
      this.constants[availableIndex] = value;
      if (previous != -1) {
         int[] next = this.nextIndices;
         next[availableIndex] = next[previous];
         next[previous] = availableIndex;
      } else {
         this.nextIndices[availableIndex] = this.head;
         this.head = availableIndex;
      }

      variable.usageCount++;
      variable.addToRow(row);
      ++this.size;
      if (!this.full) {
         ++this.tail;
      }

      if (this.tail >= this.variables.length) {
         this.full = true;
         this.tail = this.variables.length - 1;
      }
   }

   /**
    * Unregisters the owner from each listed variable, then resets the pointers. Old array contents
    * remain but are unreachable once head is -1, and usage counts are left unchanged.
    */
   public final void clear() {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         SolverVariable variable = ((SolverVariable[])this.cache.entries)[this.variables[current]];
         if (variable != null) {
            variable.removeFromRow(this.owner);
         }

         current = this.nextIndices[current];
         ++counter;
      }

      this.head = -1;
      this.tail = -1;
      this.full = false;
      this.size = 0;
   }

   public final boolean contains(SolverVariable variable) {
      int current = this.head;
      if (current == -1) {
         return false;
      }

      int counter = 0;
      while (current != -1 && counter < this.size) {
         if (this.variables[current] == variable.id) {
            return true;
         }

         current = this.nextIndices[current];
         ++counter;
      }

      return false;
   }

   /**
    * pivot uses this to rescale the coefficients after choosing a new subject.
    */
   public final void divideAll(float divisor) {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         this.constants[current] /= divisor;
         current = this.nextIndices[current];
         ++counter;
      }
   }

   /**
    * Returns 0 when the variable has no term.
    */
   public final float getCoefficient(SolverVariable variable) {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         if (this.variables[current] == variable.id) {
            return this.constants[current];
         }

         current = this.nextIndices[current];
         ++counter;
      }

      return 0.0F;
   }

   public final int getSize() {
      return this.size;
   }

   /**
    * index counts list positions from head, not array slots; an index out of range gives null.
    */
   public final SolverVariable getVariableAtIndex(int index) {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         if (counter == index) {
            return ((SolverVariable[])this.cache.entries)[this.variables[current]];
         }

         current = this.nextIndices[current];
         ++counter;
      }

      return null;
   }

   public final float getValueAtIndex(int index) {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         if (counter == index) {
            return this.constants[current];
         }

         current = this.nextIndices[current];
         ++counter;
      }

      return 0.0F;
   }

   public final void negate() {
      int current = this.head;
      int counter = 0;

      while (current != -1 && counter < this.size) {
         this.constants[current] *= -1.0F;
         current = this.nextIndices[current];
         ++counter;
      }
   }

   /**
    * Unlike addVariable, this replaces an existing coefficient and has no near-zero threshold;
    * only an exact 0 removes the term.
    */
   public final void put(SolverVariable variable, float value) {
      if (value == 0.0F) {
         this.remove(variable, true);
         return;
      }

      int current = this.head;
      LinearRow row = this.owner;
      if (current == -1) {
         this.head = 0;
         this.constants[0] = value;
         this.variables[0] = variable.id;
         this.nextIndices[0] = -1;
         variable.usageCount++;
         variable.addToRow(row);
         ++this.size;
         if (!this.full) {
            int newTail = ++this.tail;
            int[] ids = this.variables;
            if (newTail >= ids.length) {
               this.full = true;
               this.tail = ids.length - 1;
            }
         }
         return;
      }

      int counter = 0;
      int previous = -1;
      for (; current != -1 && counter < this.size; current = this.nextIndices[current], counter++) {
         int currentId = this.variables[current];
         int id = variable.id;
         if (currentId == id) {
            this.constants[current] = value;
            return;
         }

         if (currentId < id) {
            previous = current;
         }
      }

      int availableIndex = this.tail;
      int afterTail = availableIndex + 1;
      if (this.full) {
         int[] ids = this.variables;
         if (ids[availableIndex] != -1) {
            availableIndex = ids.length;
         }
      } else {
         availableIndex = afterTail;
      }

      // Look for a free slot before growing the arrays
      int[] ids = this.variables;
      if (availableIndex >= ids.length && this.size < ids.length) {
         for (int i = 0; i < this.variables.length; i++) {
            if (this.variables[i] == -1) {
               availableIndex = i;
               break;
            }
         }
      }

      if (availableIndex >= this.variables.length) {
         availableIndex = this.variables.length;
         this.capacity *= 2;
         this.full = false;
         this.tail = availableIndex - 1;
         this.constants = Arrays.copyOf(this.constants, this.capacity);
         this.variables = Arrays.copyOf(this.variables, this.capacity);
         this.nextIndices = Arrays.copyOf(this.nextIndices, this.capacity);
      }

      this.variables[availableIndex] = variable.id;
      this.constants[availableIndex] = value;
      if (previous != -1) {
         int[] next = this.nextIndices;
         next[availableIndex] = next[previous];
         next[previous] = availableIndex;
      } else {
         this.nextIndices[availableIndex] = this.head;
         this.head = availableIndex;
      }

      variable.usageCount++;
      variable.addToRow(row);
      int newSize = ++this.size;
      if (!this.full) {
         ++this.tail;
      }

      int[] currentIds = this.variables;
      // full is also set once the term count reaches the array length.
      if (newSize >= currentIds.length) {
         this.full = true;
      }

      if (this.tail >= currentIds.length) {
         this.full = true;
         this.tail = currentIds.length - 1;
      }
   }

   /**
    * Returns the removed coefficient, or 0 when the variable is absent, so callers can treat an
    * absent term as a zero coefficient.
    */
   public final float remove(SolverVariable variable, boolean removeFromDefinition) {
      int current = this.head;
      if (current == -1) {
         return 0.0F;
      }

      int counter = 0;
      int previous = -1;
      for (; current != -1 && counter < this.size; previous = current, current = this.nextIndices[current], counter++) {
         if (this.variables[current] == variable.id) {
            if (current == this.head) {
               this.head = this.nextIndices[current];
            } else {
               int[] next = this.nextIndices;
               next[previous] = next[current];
            }

            if (removeFromDefinition) {
               variable.removeFromRow(this.owner);
            }

            variable.usageCount--;
            --this.size;
            this.variables[current] = -1;
            // Once the arrays are full, the freed slot becomes tail so the next insert reuses it.
            if (this.full) {
               this.tail = current;
            }

            return this.constants[current];
         }
      }

      return 0.0F;
   }

   /** Replaces the row's defined variable by the row's own terms, scaled by its coefficient here. */
   public final float substitute(LinearRow definition, boolean removeFromDefinition) {
      // Example: coefficient 2 here and a definition d = 1 + 3a - b add 6a and -2b through
      // addVariable, merging with any existing a or b terms, and the method returns 2 so the
      // caller can scale the constant. An absent defined variable gives 0, and every scaled term
      // is then skipped as near zero.
      float value = this.getCoefficient(definition.variable);
      this.remove(definition.variable, removeFromDefinition);
      TermTable definitionTerms = definition.terms;
      int count = definitionTerms.getSize();

      for (int i = 0; i < count; ++i) {
         SolverVariable variable = definitionTerms.getVariableAtIndex(i);
         this.addVariable(variable, definitionTerms.getCoefficient(variable) * value, removeFromDefinition);
      }

      return value;
   }

   @Override
   public String toString() {
      // Renders each term as " -> coefficient : variable" in list order.
      int current = this.head;
      int counter = 0;
      String text = "";

      while (current != -1 && counter < this.size) {
         String prefix = text + " -> " + this.constants[current] + " : ";
         text = prefix + ((SolverVariable[])this.cache.entries)[this.variables[current]];
         current = this.nextIndices[current];
         ++counter;
      }

      return text;
   }
}
