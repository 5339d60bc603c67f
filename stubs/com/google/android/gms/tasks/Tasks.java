// Stand-in for Google Play services' Tasks (served only as an Android AAR that needs Play services
// at run time): Tasks already complete with a result or an exception; the stand-ins answer with them.
package com.google.android.gms.tasks;

public final class Tasks {
    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<T>() {
        };
        task.complete(result, null);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<T>() {
        };
        task.complete(null, exception);
        return task;
    }
}
