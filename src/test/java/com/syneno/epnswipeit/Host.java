/*
 * Builds a module the way an app loads it and plays both the JS side and the user around it.
 * Replies and events become text lines on out, pairReader and answerPermissions change the phone's
 * Robolectric state, and idle runs what was posted to the main looper. Each Host holds its own
 * context, activity and module, so every test starts from a fresh module.
 */
package com.syneno.epnswipeit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays React Native's part, for the tests and the example: loads the module through
 * RNEpnswipeitPackage and hands each reply and event to out as a line, "callback {json}",
 * "errorCallback {json}" or "event NAME {json}". Holds BLUETOOTH_CONNECT as the app would, and
 * gives the module a current activity that takes permission requests as React Native's does.
 */
public class Host {
    public final ReactApplicationContext context;
    public final RNEpnswipeitModule module;
    public final HostActivity activity;
    private final Consumer<String> out;
    private final Set<BluetoothDevice> paired = new HashSet<>();

    public Host(Consumer<String> out) {
        this.out = out;
        // Location permissions are left ungranted here, so each test chooses whether initialize
        // must prompt for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Every JS module the module asks for is a proxy whose every method prints its
                // first two arguments. For the event emitter's emit(name, data) these are the
                // event name and its payload, giving lines such as "event BTScanResult {...}".
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                        (proxy, method, args) -> {
                            out.accept("event " + args[0] + " " + args[1]);
                            return null;
                        }));
            }
        };
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Makes this activity React's current one, which is where the module's permission request
        // lands, as LocationPermissionTest reads it back.
        context.onHostResume(activity);
        module = (RNEpnswipeitModule) new RNEpnswipeitPackage().createNativeModules(context).get(0);
    }

    /** A JS callback; kind is "callback" or "errorCallback". */
    public Callback callback(String kind) {
        // Only the first argument is printed, so each reply is taken to be a single value such as
        // a JSON string.
        return args -> out.accept(kind + " " + args[0]);
    }

    /** Pairs a Bluetooth device with the phone, as the user does in its settings. */
    public void pairReader(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setBondedDevices replaces the whole bonded set, so every device paired so far is kept
        // here and passed again. getRemoteDevice needs an address in colon-separated hex form.
        paired.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
    }

    /** Answers the last permission prompt as the user would, granting or denying each permission. */
    public void answerPermissions(boolean... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[granted.length];
        for (int i = 0; i < granted.length; i++) {
            if (granted[i]) {
                // Granted on the application before the listener hears the result, so a later
                // permission check by the module agrees with the answer. For (true, false) on
                // coarse and fine location, only coarse is granted and results is {GRANTED,
                // DENIED}.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            }
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Delivers what the SDK has posted to the main thread. */
    public void idle() {
        // Runs every task now due on the main looper; without it, posted replies and events never
        // reach out.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
