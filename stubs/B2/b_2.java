// Stand-in for Google Play services' ApiException (common.api): a failure with a status code.
package B2;

public class b_2 extends Exception {
    private final int statusCode;

    public b_2(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
    }

    public int b() {
        return statusCode;
    }
}
