// Stand-in for Play Games' AnnotatedData: data as loaded.
package M2;

public class a_2<T> {
    private final T data;

    public a_2(T data) {
        this.data = data;
    }

    public T a() {
        return data;
    }
}
