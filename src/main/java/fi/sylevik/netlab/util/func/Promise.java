/*
 * Settles only once: the first resolve or reject wins under the lock, and later calls are ignored.
 * Callbacks added before settling are stored and run after the lock is released. Callbacks added
 * after settling run at once, but only if they match the outcome. An outcome counts as a rejection
 * only when error is non-null.
 */
package fi.sylevik.netlab.util.func;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>The result of an asynchronous task: resolved with a value or rejected with an error, once.</p>
 *
 * <p>Callbacks run on the thread that settles the promise, or at once on the caller's thread when
 * the promise has already settled.</p>
 */
public class Promise<T> {

    /**
     * Guarded by this object's lock. value and error are written only while it is false.
     */
    private boolean settled = false;
    private T value;
    private Throwable error;

    private final List<Func.f1v<T>> onResolved = new ArrayList<Func.f1v<T>>();
    private final List<Func.f1v<Throwable>> onRejected = new ArrayList<Func.f1v<Throwable>>();

    public void resolve(final T value) {
        synchronized (this) {
            if (this.settled) {
                return;
            }
            this.settled = true;
            this.value = value;
        }
        for (final Func.f1v<T> cb : this.onResolved) {
            cb.invoke(value);
        }
    }

    public void reject(final Throwable error) {
        synchronized (this) {
            if (this.settled) {
                return;
            }
            this.settled = true;
            this.error = error;
        }
        for (final Func.f1v<Throwable> cb : this.onRejected) {
            cb.invoke(error);
        }
    }

    public Promise<T> then(final Func.f1v<T> callback) {
        synchronized (this) {
            if (!this.settled) {
                this.onResolved.add(callback);
                return this;
            }
        }
        // After settling, then() runs its callback only for a resolution and or() only for a
        // rejection; a callback of the other kind is dropped.
        if (this.error == null) {
            callback.invoke(this.value);
        }
        return this;
    }

    public Promise<T> or(final Func.f1v<Throwable> callback) {
        synchronized (this) {
            if (!this.settled) {
                this.onRejected.add(callback);
                return this;
            }
        }
        if (this.error != null) {
            callback.invoke(this.error);
        }
        return this;
    }
}
