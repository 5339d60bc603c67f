// Stand-in for Google Play services' OnSuccessListener (served only as an Android AAR that needs
// Play services at run time): a Task's success listener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
