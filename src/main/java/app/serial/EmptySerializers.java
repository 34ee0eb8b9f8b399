/*
 * Shares one zero-length Serializer array so callers needing none can reuse it.
 */
package app.serial;

import serialization.Serializer;

public abstract class EmptySerializers {
   public static final Serializer[] empty = new Serializer[0];
}
