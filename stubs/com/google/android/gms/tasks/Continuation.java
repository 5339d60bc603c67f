// Stand-in for Google Play services' Continuation (served only as an Android AAR that needs Play
// services at run time): a Task continuation, whose value or exception completes the next Task.
package com.google.android.gms.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
