// Stand-in for the Facebook SDK's CallbackManager. The stand-in login has no login activity: its
// result reaches the callback registered on the LoginButton directly, so no activity result is the
// manager's to handle.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
