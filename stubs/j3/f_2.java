// Stand-in for Google Play services' OnCompleteListener (tasks).
package j3;

import com.google.android.gms.tasks.Task;

public interface f_2<T> {
    void a(Task<T> task);
}
