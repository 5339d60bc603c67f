// Stand-in for Google Play services' OnFailureListener (served only as an Android AAR that needs
// Play services at run time): a Task's failure listener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
