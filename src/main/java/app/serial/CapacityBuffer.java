/*
 * Abstract buffer exposing storage and a settable capacity, with a static helper that fills in a
 * default capacity before setting it.
 */
package app.serial;

public abstract class CapacityBuffer {
   public abstract Object getStorage();

   public abstract int getCapacity();

   public abstract void setCapacity(int capacity);

   public static void ensureCapacity$default(CapacityBuffer buffer, int capacity, int defaultsMask, Object marker) {
      // A non-null marker is rejected with UnsupportedOperationException.
      if (marker != null) {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: ensureCapacity");
      } else {
         // Bit 0 set means no capacity was given, so capacity becomes the current one plus one: 8
         // becomes 9.
         if ((defaultsMask & 1) != 0) {
            // Default argument: one more than the current capacity
            capacity = buffer.getCapacity() + 1;
         }

         buffer.setCapacity(capacity);
      }
   }
}
