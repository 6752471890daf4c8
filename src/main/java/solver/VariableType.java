package solver;

/** Kinds of solver variable that rows may pivot on. */
public enum VariableType {
   SLACK,
   ERROR
}
