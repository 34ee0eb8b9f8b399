/*
 * Creates an object for a ClassReference from a raw list of arguments.
 */
package app.serial;

import java.util.List;

import reflection.ClassReference;

public interface ValueFactory {
   Object create(ClassReference type, List arguments);
}
