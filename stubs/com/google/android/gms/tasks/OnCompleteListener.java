// Stand-in for Google Play services' OnCompleteListener (served only as an Android AAR that needs
// Play services at run time): a Task's completion listener.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
