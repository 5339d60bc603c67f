// Stand-in for the Facebook SDK's CallbackManager (served only as an Android AAR that needs
// Facebook's app and servers at run time): takes the activity results meant for Facebook; no
// Facebook activity is started here, so none is ever handled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
