// Stand-in for androidx's ActivityResultCallback.
package e;

public interface b_2 {
    void a(a_2 result);
}
