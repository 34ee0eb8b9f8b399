// Stand-in for Google Play services' SuccessContinuation (tasks): turns a result into a next task.
package j3;

import com.google.android.gms.tasks.Task;

public interface i_2<T, R> {
    Task<R> a(T result) throws Exception;
}
