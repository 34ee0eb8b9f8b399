/*
 * Maps a ClassReference to a Serializer through a single lookup method.
 */
package app.serial;

import reflection.ClassReference;
import serialization.Serializer;

public interface SerializerLookup {
   Serializer getSerializer(ClassReference type);
}
