/*
 * Extends Serializer with arrays of type-parameter and child serializers; Defaults returns the
 * shared empty array for either.
 */
package app.serial;

import serialization.Serializer;

public interface ObjectSerializer extends Serializer {
   Serializer[] typeParametersSerializers();

   Serializer[] childSerializers();

   abstract class Defaults {
      public static Serializer[] emptySerializers(final ObjectSerializer $this) {
         return EmptySerializers.empty;
      }
   }
}
