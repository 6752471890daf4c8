package support;

/** Two-string join that the shrinker outlined from the solver's toString methods. */
public final class MessageFormat {
   public static String append(String first, String second) {
      return first + second;
   }
}
