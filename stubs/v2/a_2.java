// Stand-in for Google Play services' Auth entry point: holds the sign-in API object.
package v2;

public final class a_2 {
    public static final c_2 d = new c_2();

    private a_2() {
    }
}
