/*
 * Lets callers cancel a background task without knowing its concrete type.
 */
package nl.ixvarex.apps;

/**
 * A background task that can be cancelled. AsyncTask's own cancel(boolean) implements it.
 */
public interface CancellableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
