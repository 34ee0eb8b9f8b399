/*
 * Wraps a single Serializer in a final field so it can be stored or passed as one object.
 */
package app.serial;

import serialization.Serializer;

final class SerializerHolder {
   public final Serializer serializer;

   public SerializerHolder(Serializer serializer) {
      this.serializer = serializer;
   }
}
