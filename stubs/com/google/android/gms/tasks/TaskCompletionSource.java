// Stand-in for Google Play services' TaskCompletionSource (served only as an Android AAR that needs
// Play services at run time): the side of a Task that completes it; the stand-ins use it.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<T>() {
    };

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
