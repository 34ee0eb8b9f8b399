/*
 * Single shared instance with a static method that does nothing.
 */
package app.util;

public final class Sentinel {
    public static final Sentinel instance = new Sentinel();

    private Sentinel() {}

    public static final void noop() {
    }

}
