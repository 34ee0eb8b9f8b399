/*
 * Declares a single method returning a raw Set of keys.
 */
package app.serial;

import java.util.Set;

public interface KeySetProvider {
   Set keys();
}
