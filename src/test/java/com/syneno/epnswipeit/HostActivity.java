/*
 * Keeps the listener React Native passes with a permission request and lets Activity make the
 * request, which Robolectric records. It then hands the answer to that listener, dropping the
 * listener only when it reports that it handled the answer.
 */
package com.syneno.epnswipeit;

import android.app.Activity;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/**
 * The app's current activity, as React Native's own ReactActivity (which needs the JS runtime)
 * handles permissions: the answer to a request goes to the listener that asked, which is dropped
 * once it has handled one.
 */
public class HostActivity extends Activity implements PermissionAwareActivity {
    private PermissionListener permissionListener;

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A listener that returns false, as for another request code, stays registered and also
        // gets the next answer.
        if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }
}
