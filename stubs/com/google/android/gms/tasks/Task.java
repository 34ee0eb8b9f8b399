// Stand-in for Google Play services' Task (com.google.android.gms.tasks): a one-shot result, completed synchronously, with listeners and continuations.
package com.google.android.gms.tasks;

import android.app.Activity;
import j3.b_2;
import j3.f_2;
import j3.g_2;
import j3.h_2;
import j3.i_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a one-shot result, and code queued before completion runs on the completing thread while
 * later code runs at once on the caller's thread; the library instead runs listeners without an
 * executor on the main thread.
 */
public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private List<Runnable> waiting = new ArrayList<>();

    protected Task() {
    }

    /** Completes this task and runs what waits on it; false when it was already complete. */
    protected boolean complete(T value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) {
                return false;
            }
            complete = true;
            result = e == null ? value : null;
            exception = e;
            run = waiting;
            waiting = null;
        }
        for (Runnable r : run) {
            r.run();
        }
        return true;
    }

    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }

    private void follow(Task<T> source) {
        if (source == null) {
            complete(null, null);
        } else {
            source.whenDone(() -> complete(source.result, source.exception));
        }
    }

    public synchronized boolean q() {
        return complete && exception == null;
    }

    public synchronized T n() {
        return q() ? result : null;
    }

    public synchronized Exception m() {
        return exception;
    }

    public <R> Task<R> k(b_2<T, Task<R>> c) {
        Task<R> out = new Task<>();
        whenDone(() -> {
            Task<R> next;
            try {
                next = c.a(this);
            } catch (Exception e) {
                out.complete(null, e);
                return;
            }
            out.follow(next);
        });
        return out;
    }

    public <R> Task<R> i(b_2<T, R> c) {
        Task<R> out = new Task<>();
        whenDone(() -> {
            R value;
            try {
                value = c.a(this);
            } catch (Exception e) {
                out.complete(null, e);
                return;
            }
            out.complete(value, null);
        });
        return out;
    }

    public <R> Task<R> r(i_2<T, R> c) {
        Task<R> out = new Task<>();
        whenDone(() -> {
            if (exception != null) {
                out.complete(null, exception);
                return;
            }
            Task<R> next;
            try {
                next = c.a(result);
            } catch (Exception e) {
                out.complete(null, e);
                return;
            }
            out.follow(next);
        });
        return out;
    }

    public Task<T> g(h_2<? super T> l) {
        whenDone(() -> {
            if (exception == null) {
                l.a(result);
            }
        });
        return this;
    }

    public Task<T> e(g_2 l) {
        whenDone(() -> {
            if (exception != null) {
                l.a(exception);
            }
        });
        return this;
    }

    public Task<T> c(f_2<T> l) {
        whenDone(() -> l.a(this));
        return this;
    }

    /**
     * The activity is ignored here, so the listener stays registered, unlike the library, which
     * removes activity-scoped listeners when the activity stops.
     */
    public Task<T> b(Activity a, f_2<T> l) {
        return c(l);
    }
}
