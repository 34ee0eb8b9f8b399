// Stand-in for Google Play services' Continuation (tasks): turns a finished task into a value.
package j3;

import com.google.android.gms.tasks.Task;

public interface b_2<T, R> {
    R a(Task<T> task) throws Exception;
}
