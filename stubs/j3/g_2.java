// Stand-in for Google Play services' OnFailureListener (tasks).
package j3;

public interface g_2 {
    void a(Exception e);
}
