/*
 * Provides one private Object whose identity can mark a value apart from any other.
 */
package app.serial;

public abstract class Sentinels {
   private static final Object sentinel = new Object();

   public static final Object getSentinel() {
      return sentinel;
   }
}
