/*
 * Static helpers that each return their argument unchanged, with no check.
 */
package app.util;

public abstract class Casts {

    public static final Object cast(Object obj) {
        return obj;
    }

    public static final Object coerce(Object obj) {
        return obj;
    }
}
