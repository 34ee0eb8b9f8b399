// Stand-in for Google Play services' TaskCompletionSource (tasks): the side that completes a Task.
package com.google.android.gms.tasks;

/**
 * Completes its single task through a subclass that exposes the protected completion.
 */
public class TaskCompletionSource<T> {
    private static final class Completable<T> extends Task<T> {
        boolean set(T value, Exception e) {
            return complete(value, e);
        }
    }

    private final Completable<T> task = new Completable<>();

    public TaskCompletionSource() {
    }

    public void setResult(T value) {
        if (!task.set(value, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        return task.set(null, e);
    }

    public Task<T> getTask() {
        return task;
    }
}
