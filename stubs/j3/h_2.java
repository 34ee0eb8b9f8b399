// Stand-in for Google Play services' OnSuccessListener (tasks).
package j3;

public interface h_2<T> {
    void a(T result);
}
