// Stand-in for Google Play services (com.google.android.gms:play-services-tasks): the finished
// result of a sign-in, holding the value or the failure. Only the member the app calls.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** The value; throws when the task failed, like the library's RuntimeExecutionException. */
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("Sign-in failed", exception);
        }
        return result;
    }
}
