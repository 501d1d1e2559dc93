/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): the activity
 * forwards its onActivityResult here, and the manager hands the result to the callback registered
 * for that request code (the login callback registered through LoginButton.registerCallback).
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns true when a registered callback handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
