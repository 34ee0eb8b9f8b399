// Stand-in for androidx's ActivityResultLauncher.
package e;

public interface c_2<I> {
    void a(I input);
}
