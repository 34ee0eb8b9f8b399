// Stand-in for Google Play services' Tasks helpers (tasks): already finished tasks.
package tasks;

import com.google.android.gms.tasks.Task;

public final class TaskResults {
    private TaskResults() {
    }

    public static <T> Task<T> forResult(T value) {
        TaskSource<T> source = new TaskSource<>();
        source.setResult(value);
        return source.getTask();
    }

    public static <T> Task<T> forException(Exception e) {
        TaskSource<T> source = new TaskSource<>();
        source.setException(e);
        return source.getTask();
    }
}
