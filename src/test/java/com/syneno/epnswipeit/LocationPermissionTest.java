/*
 * Checks the module's location permission flow with location not granted. initialize asks the
 * current activity for coarse and fine location and waits. The answer comes back as a
 * RequestPermissionsResults event rather than through initialize's callbacks.
 */
package com.syneno.epnswipeit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final List<String> out = new ArrayList<>();
    private Host host;
    private Callback callback;
    private Callback errorCallback;

    @Before
    public void setUp() {
        host = new Host(out::add);
        callback = host.callback("callback");
        errorCallback = host.callback("errorCallback");
        host.module.initialize("Acme", "key", callback, errorCallback);
    }

    @Test
    public void initializeWithoutPermissionAsksTheActivityForBoth() {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertEquals(101, request.requestCode);
        // Nothing is replied while the prompt is open; initialize's callbacks stay unanswered.
        assertEquals(List.of(), out);
    }

    @Test
    public void grantedAnswerIsReportedAndInitializeThenSucceeds() {
        host.answerPermissions(true, true);
        assertEquals(List.of("event RequestPermissionsResults {\"message\":\"Permissions granted\",\"status\":\"success\"}"), out);
        // With both permissions now granted, a second initialize no longer prompts and replies at
        // once, right after the event at index 0.
        host.module.initialize("Acme", "key", callback, errorCallback);
        assertEquals("callback {\"message\":\"initialized!\",\"status\":\"success\"}", out.get(1));
    }

    @Test
    public void fineLocationDeniedIsDeniedAndOtherRequestCodesAreNotHandled() {
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // An answer for code 100 rather than the module's 101 is ignored. The later answer still
        // reaches the module, so its listener returned false here and stayed registered.
        host.activity.onRequestPermissionsResult(100, LOCATION, granted);
        assertEquals(List.of(), out);
        // One denied permission is enough for the whole answer to be reported as denied.
        host.answerPermissions(true, false);
        assertEquals(List.of("event RequestPermissionsResults {\"message\":\"Permissions denied\",\"status\":\"error\"}"), out);
    }
}
