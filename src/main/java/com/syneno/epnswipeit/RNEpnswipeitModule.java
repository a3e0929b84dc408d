/*
 * Exposes a card-reader payment controller to React Native JavaScript: each @ReactMethod forwards
 * its arguments to one static ePNDeviceController and answers with a JSON string holding "status"
 * and "message". Setters and immediate commands answer at once through the passed callback or
 * error callback. Scans, connects, transactions and voids instead park their callback in
 * finalCallback, and the answer comes later when the controller calls one of this module's
 * listener methods, which invokes that callback once and clears it. Scan results and permission
 * outcomes go out as device events instead. Calls have to run in order: initialize after location
 * permission is granted, then scan, connect by an address from the scan results, set the sale
 * fields and run the transaction.
 */
package com.syneno.epnswipeit;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import interfaces.ePNDeviceControllerListener;
import interfaces.ePNDeviceUpdateListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import utils.ePNDeviceController;
import utils.ePNEnums;

/**
 * Acts as the bridge module, the controller's event listener and the permission-result listener at
 * once, so all three roles share the fields below. initialize registers the instance with the
 * controller, and requestLocationPermissions passes it to the activity.
 */
public class RNEpnswipeitModule extends ReactContextBaseJavaModule implements ePNDeviceControllerListener, ePNDeviceUpdateListener, PermissionListener {
    private final ReactApplicationContext reactContext;
    /**
     * Static, so it is shared by every instance of the module and replaced each time initialize
     * succeeds; it stays null until then. Every bridge method except enalbeDebugging calls it
     * inside a try block, so a failure there reaches the caller's error callback.
     */
    private static ePNDeviceController myDeviceController;
    private static final String TAG = "ReactNativeSW";
    /**
     * Holds the devices reported by onReturnBTScanResults, which connect searches. Entries are
     * appended and never removed in this class, so a reader seen by two scans appears twice;
     * connect stops at the first entry whose address matches.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices;
    /**
     * Holds the one pending asynchronous reply. stopBTScan, connect, setTrantype,
     * startTransaction, postTransaction, postAuthOnlyTransaction and voidTransaction store their
     * callback here. The listener methods invoke it with the next event and then null it, because
     * a React Native callback may be invoked only once. Storing a new callback overwrites an
     * unanswered one, which then never fires.
     */
    private Callback finalCallback;
    /**
     * Holds the reader chosen in connect, set before the controller connects so onDeviceConnected
     * can report its name and address. disconnect and onDeviceDisconnected reset it to null. While
     * it is null the transaction methods refuse to run unless manualEntry is true.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Becomes true after setCardNum or setCVV2 succeeds and is never set back to false in this
     * class, so from then on the "not connected" guards let transactions through with no reader.
     */
    private boolean manualEntry = false; // set to true if using manual entry mode (card number, CVV2, and exp date), instead of dongle
    // for permissions
    private static final int BLUETOOTH_REQUEST_CODE = 100;
    /**
     * Identifies this module's location-permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;

    /**
     * Starts with no cached devices, no pending reply and no reader. The controller is not created
     * here but in initialize, which needs the company and API key from JavaScript.
     */
    public RNEpnswipeitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        bluetoothDevices = new ArrayList<>();
        finalCallback = null;
        connectedDevice = null;
    }

  /**
   * Asks the user for coarse and fine location through the current React activity, which must
   * implement PermissionAwareActivity for the cast to work. Passing this as the listener routes
   * the answer, tagged REQUEST_PERMISSION_CODE, to onRequestPermissionsResult rather than to any
   * callback.
   */
  public void requestLocationPermissions() {
    ((PermissionAwareActivity) this.getCurrentActivity()).requestPermissions(
      new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      },
      REQUEST_PERMISSION_CODE,
      this
    );
  }

  /**
   * Turns the system's answer into a RequestPermissionsResults device event, because initialize
   * returned without invoking its callbacks when it asked. JavaScript has to listen for this event
   * and call initialize again after a success.
   */
  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If the requestCode doesn't match, we're not handling this
    if (requestCode != REQUEST_PERMISSION_CODE) {
      // Returns false for other request codes and emits nothing.
      return false;
    }

    // Granted only when every requested permission is, as isLocationPermissionsGranted requires.
    boolean granted = grantResults.length > 0;
    // Example: grantResults {GRANTED, DENIED} gives true after the first pass and false after the
    // second. An empty array, as when the request is cancelled, starts false and stays false.
    for (int grantResult : grantResults) {
      granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
    }
    // Both branches emit the same event name; JavaScript tells them apart by "status", which is
    // "success" or "error".
    if (granted) {
      // Permissions granted successfully
      JSONObject obj = new JSONObject();
      obj.put("status", "success");
      obj.put("message", "Permissions granted");
      this.reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("RequestPermissionsResults", obj.toString());
    } else {
      // Permissions denied
      JSONObject obj = new JSONObject();
      obj.put("status", "error");
      obj.put("message", "Permissions denied");
      this.reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("RequestPermissionsResults", obj.toString());
    }

    // The returned boolean matches the status that was just emitted.
    return granted;
  }

  /**
   * Reads the current grant state without prompting. It needs both location permissions, so coarse
   * granted with fine denied gives false and initialize will prompt again.
   */
  public boolean isLocationPermissionsGranted() {
    int coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(this.reactContext, Manifest.permission.ACCESS_COARSE_LOCATION);
    int fineLocationPermissionCheck = ContextCompat.checkSelfPermission(this.reactContext, Manifest.permission.ACCESS_FINE_LOCATION);

    // Get boolean with all perms granted
    boolean allPermissionsGranted =
      coarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED
        && fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED;

    return allPermissionsGranted;
  }

  /**
   * When a location permission is missing, it only makes the request and invokes neither callback;
   * the outcome arrives as the RequestPermissionsResults event. Otherwise it builds a fresh
   * controller from the company and API key, registers this module as its listener and replies
   * success. An exception from either step goes to errorCallback with its message.
   */
  @ReactMethod
    public void initialize(String company, String developerAPIKey, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();

      if(!this.isLocationPermissionsGranted()) {
          requestLocationPermissions();
      } else {
        try {
          getCurrentActivity();

          // Assigns the static field, replacing any controller from an earlier initialize.
          myDeviceController = new ePNDeviceController(company, developerAPIKey, this.reactContext);

          // The listener methods below, including scan results and every deferred reply, depend on
          // this registration, so it has to happen before scans or transactions are started.
          myDeviceController.setMyDeviceListener(this);

          objToReturn.put("status", "success");
          objToReturn.put("message", "initialized!");
          callback.invoke(objToReturn.toString());
        } catch (Exception ex) {
          objToReturn.put("status", "error");
          objToReturn.put("message", ex.getMessage());
          errorCallback.invoke(objToReturn.toString());
        }
      }
    }

    /**
     * Has no try block and no callbacks, unlike the other bridge methods, so calling it before
     * initialize ends in an exception thrown out of the method rather than an error reply.
     */
    @ReactMethod
    public void enalbeDebugging(boolean enable) {
        myDeviceController.enableDebugging(enable);
    }

    /**
     * The success reply only means the scan was started. The devices found come later through
     * onReturnBTScanResults as a BTScanResult event, not through this callback.
     */
    @ReactMethod
    public void startBTScan(Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "startBTScan()");
            myDeviceController.startBTScan();
            objToReturn.put("status", "success");
            objToReturn.put("message", "startBTScan done");
            callback.invoke(objToReturn.toString());
        } catch (Exception ex) {
            objToReturn.put("status", "error");
            objToReturn.put("message", ex.getMessage().toString());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Replies nothing immediately: the callback waits in finalCallback for the next controller
     * event, for example onBTStopped, which answers with status "error" and message
     * "onBTStopped()". It is stored after stopBTScan returns, so only events raised after that
     * point reach it.
     */
    @ReactMethod
    public void stopBTScan(Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "stopBTScan()");
            myDeviceController.stopBTScan();
            // Parked only when stopBTScan does not throw; on failure any earlier parked callback
            // stays in place.
            finalCallback = returningCallback;
        } catch (Exception e) {
            Log.d(TAG, "stopBTScan() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Looks the address up among cached scan results with an exact, case-sensitive String.equals,
     * so "aa:bb" does not match a stored "AA:BB", and a connect before any scan always fails. On a
     * match the reply waits for the controller's next event, normally onDeviceConnected. With no
     * match the error callback fires at once.
     */
    @ReactMethod
    public void connect(String address, Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Searching for device address: " + address);
            boolean found = false;
            for (BluetoothDevice device : bluetoothDevices) {
                Log.d(TAG, "Checking device: " + device.getName() + " address: " + device.getAddress());
                if (device.getAddress().equals(address)) {
                    Log.d(TAG, "MATCH device: " + device.getAddress());
                    // Set before connect is called because onDeviceConnected reads this field to
                    // build its message and skips the reply when it is null.
                    connectedDevice = device;
                    myDeviceController.connect(device);
                    finalCallback = returningCallback;
                    found = true;
                    break;
                }
            }

            // found stays false when the list is empty or no address matched.
            if (!found) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Could not find device address: " + address);
                errorCallback.invoke(objToReturn.toString());
            }

        } catch (Exception e) {
            Log.d(TAG, "connect() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Replies success whether or not a reader was attached. The message names the address when one
     * was, or says "No device connected" otherwise.
     */
    @ReactMethod
    public void disconnect(Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            // disconnect dongle
            if(connectedDevice != null) {
              myDeviceController.disconnect();
              Log.d(TAG, "disconnected from " + connectedDevice.getAddress());
            }

            objToReturn.put("status", "success");
            // Built before connectedDevice is reset below, so the address can still be read here.
            objToReturn.put("message", connectedDevice != null ? "Disconnected from " + connectedDevice.getAddress() : "No device connected");
            callback.invoke(objToReturn.toString());
            // Cleared after the reply, so transaction methods now fail their connection check
            // unless manualEntry is set. A later onDeviceDisconnected then finds null and sends
            // nothing.
            connectedDevice = null;

        } catch (Exception e) {
            Log.d(TAG, "disconnect() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * The amount is forwarded as the string JavaScript gave, with no parsing or range check here.
     * Like the other setters except setCardNum and setCVV2, it logs the value, echoes it in the
     * success message and does not touch finalCallback.
     */
    @ReactMethod
    public void setAmount(String amount, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set amount to: " + amount);
            myDeviceController.setAmount(amount);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set amount to: " + amount);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setAmount() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Forwards the description unchanged and replies at once; an exception from the controller
     * becomes an error reply with its message.
     */
    @ReactMethod
    public void setDescription(String description, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set description to: " + description);
            myDeviceController.setDescription(description);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set description to: " + description);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setDescription() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * The email is passed through without any validation in this module.
     */
    @ReactMethod
    public void setEmail(String email, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set email to: " + email);
            myDeviceController.setEmail(email);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set email to: " + email);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setEmail() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Chooses the transaction type by exact, case-sensitive match: "RETURN" and "AUTH_ONLY" map to
     * their enum values, and any other text, such as "return" or "", falls back to SALE. The
     * callback is parked in finalCallback rather than answered here, so it receives the next
     * controller event.
     */
    @ReactMethod
    public void setTrantype(String tranType, Callback returningCallback, Callback errorCallback) {
        try {
            // Passes when a reader is connected or manual-entry data has been set. For example,
            // after setCardNum succeeds manualEntry is true, and this branch runs with no reader.
            if (connectedDevice == null && manualEntry == false) {
                JSONObject objToReturn = new JSONObject();
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot start transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Set tranType to " + tranType);
                // A null tranType throws here and is reported through errorCallback.
                if (tranType.equals("RETURN")) {
                    myDeviceController.setTrantype(ePNEnums.TransactionType.RETURN);
                } else if (tranType.equals("AUTH_ONLY")) {
                    myDeviceController.setTrantype(ePNEnums.TransactionType.AUTH_ONLY);
                } else {
                    myDeviceController.setTrantype(ePNEnums.TransactionType.SALE);
                }
                Log.d(TAG, "Completed set tranType to " + tranType);
                finalCallback = returningCallback;
            }

        } catch (Exception e) {
            Log.d(TAG, "setTrantype() ERROR: " + e.getMessage());
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Checks run in order: an empty company is rejected first, then a missing reader. cardMode
     * selects SWIPE_AND_INSERT only on that exact text; any other value gives SWIPE. The reply
     * comes later from events such as onReceivedCardData, onBadSwipe or onError.
     */
    @ReactMethod
    public void startTransaction(String company, String cardMode, Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            if(company.isEmpty()) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Missing company in start transaction.");
                errorCallback.invoke(objToReturn.toString());
            } else if (connectedDevice == null && manualEntry == false) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot start transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Starting startTransaction()");

                // company has to be set on the controller before starting
                myDeviceController.setCompany(company);

                // check the cardMode parameter argument
                if (cardMode.equals("SWIPE_AND_INSERT")) {
                    myDeviceController.startTransaction(ePNEnums.CheckCardMode.SWIPE_AND_INSERT);
                } else {
                    // default to "SWIPE"
                    myDeviceController.startTransaction(ePNEnums.CheckCardMode.SWIPE);
                }
                Log.d(TAG, "Completed startTransaction() for cardMode: " + cardMode);
                // Parked only after the controller call returns without throwing. A failed start
                // answers errorCallback and leaves any earlier callback in place.
                finalCallback = returningCallback;
            }

        } catch (Exception e) {
            Log.d(TAG, "startTransaction() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Uses the same connection guard as setTrantype, including its message. On success the outcome
     * arrives later through whichever listener method the controller calls next, using the stored
     * callback.
     */
    @ReactMethod
    public void postTransaction(Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            if (connectedDevice == null && manualEntry == false) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot start transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Starting postTransaction()");
                myDeviceController.postTransaction();
                Log.d(TAG, "Finished postTransaction()");
                finalCallback = returningCallback;
            }

        } catch (Exception e) {
            Log.d(TAG, "postTransaction() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Mirrors postTransaction but calls the controller's auth-only posting; the reply is deferred
     * in the same way.
     */
    @ReactMethod
    public void postAuthOnlyTransaction(Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            if (connectedDevice == null && manualEntry == false) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot start transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Starting postAuthOnlyTransaction()");
                myDeviceController.postAuthOnlyTransaction();
                finalCallback = returningCallback;
            }

        } catch (Exception e) {
            Log.d(TAG, "postAuthOnlyTransaction() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Both arguments must be non-empty: amount "" with transID "123" is rejected before the
     * connection check. A null argument throws inside the try and becomes an error reply. Both
     * values go to the controller as given, and the reply waits for the next controller event.
     */
    @ReactMethod
    public void voidTransaction(String amount, String transID, Callback returningCallback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            // validate parameter arguments
            if (amount.isEmpty() || transID.isEmpty()) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Missing amount and/or transID.");
                errorCallback.invoke(objToReturn.toString());
            } else if (connectedDevice == null && manualEntry == false) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot void transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Starting voidTransaction()");
                myDeviceController.voidTransaction(amount, transID);
                Log.d(TAG, "Completed voidTransaction() amount: __" + amount + "__ transID: __" + transID + "__");
                finalCallback = returningCallback;
            }
        } catch (Exception e) {
            Log.d(TAG, "voidTransaction() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Unlike the other transaction calls it answers immediately and leaves finalCallback alone. A
     * callback parked by an earlier call therefore still waits for its event after the transaction
     * is cleared.
     */
    @ReactMethod
    public void clearTransaction(Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            if (connectedDevice == null && manualEntry == false) {
                objToReturn.put("status", "error");
                objToReturn.put("message", "Cannot clear transaction, not connected to a device.");
                errorCallback.invoke(objToReturn.toString());
            } else {
                Log.d(TAG, "Starting clearTransaction() for SWIPE");
                myDeviceController.clearTransaction();

                objToReturn.put("status", "success");
                objToReturn.put("message", "Completed clearTransaction()");
                callback.invoke(objToReturn.toString());
            }

        } catch (Exception e) {
            Log.d(TAG, "clearTransaction() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * manualEntry is set only after the controller accepts the number and the success reply is
     * sent, so a throwing setCardNo leaves the flag unchanged. The number itself is neither logged
     * nor echoed in the message.
     */
    @ReactMethod
    public void setCardNum(String cardNo, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set card number");
            myDeviceController.setCardNo(cardNo);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set card number");
            callback.invoke(objToReturn.toString());
            manualEntry = true;
        } catch (Exception e) {
            Log.d(TAG, "setCardNo() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Follows the setCardNum pattern: the code is neither logged nor echoed, and success switches
     * on manualEntry.
     */
    @ReactMethod
    public void setCVV2(String CVV2, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set CVV2");
            myDeviceController.setCVV2(CVV2);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set CVV2");
            callback.invoke(objToReturn.toString());
            manualEntry = true;
        } catch (Exception e) {
            Log.d(TAG, "setCVV2() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Month and year are forwarded as separate strings with no format check here, and the message
     * joins them with a slash. Unlike setCardNum and setCVV2, it does not set manualEntry.
     */
    @ReactMethod
    public void setExpirationDate(String month, String year, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set expiration date to: " + month + "/" + year);
            myDeviceController.setExpirationDate(month, year);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set expiration date to: " + month + "/" + year);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setExpirationDate() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * This address is a plain text field for the controller and has nothing to do with the
     * Bluetooth address that connect matches.
     */
    @ReactMethod
    public void setAddress(String address, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set address to: " + address);
            myDeviceController.setAddress(address);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set address to: " + address);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setAddress() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Passes the postal code through unchanged and replies at once.
     */
    @ReactMethod
    public void setZipCode(String zip, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set zip to: " + zip);
            myDeviceController.setZipCode(zip);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set zip to: " + zip);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setZip() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Sets the company on the controller outside a transaction. startTransaction also sets it from
     * its own argument, so whichever call runs later wins.
     */
    @ReactMethod
    public void setCompany(String company, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set company to: " + company);
            myDeviceController.setCompany(company);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set company to: " + company);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setCompany() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * The name reaches the controller unchanged; as with the other setters, only an exception from
     * the controller produces an error reply.
     */
    @ReactMethod
    public void setFirstName(String firstName, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set first name to: " + firstName);
            myDeviceController.setFirstName(firstName);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set first name to: " + firstName);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setFirstName() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Uses the same immediate-reply pattern as setFirstName.
     */
    @ReactMethod
    public void setLastName(String lastName, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set last name to: " + lastName);
            myDeviceController.setLastName(lastName);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set last name to: " + lastName);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setLastName() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * City text is passed through; empty strings are not rejected here.
     */
    @ReactMethod
    public void setCity(String city, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set city to: " + city);
            myDeviceController.setCity(city);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set city to: " + city);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setCity() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * The state value is forwarded as given, with no check against a list of codes.
     */
    @ReactMethod
    public void setState(String state, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set state to: " + state);
            myDeviceController.setState(state);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set state to: " + state);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setState() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * Phone text is forwarded without formatting or validation in this module.
     */
    @ReactMethod
    public void setPhone(String phone, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set phone to: " + phone);
            myDeviceController.setPhone(phone);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set phone to: " + phone);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setPhone() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * The bridge name setInvoice maps to the controller's setInv, and the invoice number stays a
     * string.
     */
    @ReactMethod
    public void setInvoice(String invoiceNum, Callback callback, Callback errorCallback) {
        JSONObject objToReturn = new JSONObject();
        try {
            Log.d(TAG, "Set invoice number to: " + invoiceNum);
            myDeviceController.setInv(invoiceNum);

            objToReturn.put("status", "success");
            objToReturn.put("message", "Set invoice number to: " + invoiceNum);
            callback.invoke(objToReturn.toString());
        } catch (Exception e) {
            Log.d(TAG, "setInv() ERROR: " + e.getMessage());
            objToReturn.put("status", "error");
            objToReturn.put("message", e.getMessage());
            errorCallback.invoke(objToReturn.toString());
        }
    }

    /**
     * JavaScript finds this module in NativeModules under this name.
     */
    @Override
    public String getName() {
        return "RNEpnswipeit";
    }

    // device controller listener events: bluetooth chip status
    @Override
    public void onReturnBTScanResults(List<BluetoothDevice> devices) {
        // Logs every device, then builds one {name, address} object per device and appends the
        // device to bluetoothDevices so connect can find it. The list goes out as a BTScanResult
        // event, both as the "devices" array and as its JSON text in "message". finalCallback is
        // neither used nor cleared. Example: finding two readers gives a two-element array and
        // grows the cache by two.
        Log.d(TAG, "SW onReturnBTScanResults()");

        Log.i(TAG, "devices info:");

        // Get devices length:
        int length = devices.size();
        Log.i(TAG, "length: " + length);

        // Log array values
        for (BluetoothDevice device : devices) {
            Log.i(TAG, "device: " + device);
        }

        // return devices
        JSONArray devicesArray = new JSONArray();
        // An empty list still emits an event, with an empty "devices" array.
        for (BluetoothDevice device : devices) {
            JSONObject deviceObject = new JSONObject();
            deviceObject.put("name", device.getName());
            deviceObject.put("address", device.getAddress());
            devicesArray.add(deviceObject);
            bluetoothDevices.add(device);
        }
        JSONObject objToReturn = new JSONObject();
        objToReturn.put("devices", devicesArray);
        objToReturn.put("status", "success");
        objToReturn.put("message", devicesArray.toString());
        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("BTScanResult", objToReturn.toString());
    }

    @Override
    public void onFinishedCheckingForUpdate(boolean updateAvailable, boolean updateRequired) {

    }

    @Override
    public void onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult deviceOTAResult) {

    }

    @Override
    public void onReturnUpdateProgress(double progress) {

    }

    @Override
    public void onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult deviceOTAResult) {

    }

    @Override
    public void onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult deviceOTAResult) {

    }


    // for other functions
    @Override
    public void onBTStopped() {
        // Sends status "error" to any parked callback, for example the one stopBTScan stored.
        // finalCallback is cleared even when it was already null, so the event is delivered at
        // most once.
        Log.d(TAG, "onBTStopped()");
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "error");
            objToReturn.put("message", "onBTStopped()");
            finalCallback.invoke(objToReturn.toString());

        }
        finalCallback = null;
    }

    @Override
    public void onBTScanTimeout() {
        // Handled like onBTStopped: an "error" reply goes to whatever callback is parked, and then
        // that callback is dropped.
        Log.d(TAG, "onBTScanTimeout()");
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "error");
            objToReturn.put("message", "onBTScanTimeout()");
            finalCallback.invoke(objToReturn.toString());
        }
        finalCallback = null;
    }

    @Override
    public void onDeviceConnected() {
        // When connectedDevice is null nothing happens: there is no reply, and finalCallback stays
        // parked for a later event. If reading the name or address throws, the message becomes
        // "error" but status stays "success".
        if (connectedDevice != null) {
            String strResult = "";
            try {
                strResult = "onDeviceConnected() name:" + connectedDevice.getName() + " address:" + connectedDevice.getAddress();
            } catch (Exception ex) {
                Log.d(TAG, "onDeviceConnected() ERROR: " + ex.getMessage());
                strResult = "error";
            }

            Log.d(TAG, strResult);
            if (finalCallback != null) {
                JSONObject objToReturn = new JSONObject();
                objToReturn.put("status", "success");
                objToReturn.put("message", strResult);
                finalCallback.invoke(objToReturn.toString());
            }

            finalCallback = null;
        }
    }

    @Override
    public void onDeviceDisconnected() {
        // Does nothing unless connectedDevice is set, so after disconnect has already cleared it
        // this event sends no reply. Otherwise it answers the parked callback with status
        // "success" and then forgets both the callback and the device. The transaction guards then
        // fail until connect runs again or manualEntry is set.
        if (connectedDevice != null) {
            String strResult = "";
            try {
                strResult = "onDeviceDisConnected() name:" + connectedDevice.getName() + " address:" + connectedDevice.getAddress();
            } catch (Exception ex) {
                Log.d(TAG, "onDeviceDisConnected() ERROR: " + ex.getMessage());
                strResult = "error";
            }

            Log.d(TAG, strResult);
            if (finalCallback != null) {
                JSONObject objToReturn = new JSONObject();
                objToReturn.put("status", "success");
                objToReturn.put("message", strResult);
                finalCallback.invoke(objToReturn.toString());

            }

            finalCallback = null;
            connectedDevice = null;
        }
    }

    @Override
    public void onBadSwipe() {
        // A bad swipe is sent as status "success" with message "onBadSwipe()", so JavaScript has
        // to read the message to tell it from card data. The callback is spent, so a retry needs a
        // new bridge call that parks one.
        Log.d(TAG, "onBadSwipe()");
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "success");
            objToReturn.put("message", "onBadSwipe()");
            finalCallback.invoke(objToReturn.toString());
        }
        finalCallback = null;
    }

    @Override
    public void onReceivedCardData(Hashtable<String, String> cardData) {
        // Logs only the key names. Each entry becomes its own single-key object, so a table
        // {"k1":"v1","k2":"v2"} yields the message [{"k1":"v1"},{"k2":"v2"}] in the Hashtable's
        // key order, which need not match insertion order. The array is stored as a string inside
        // the reply, so JavaScript parses twice.
        Log.d(TAG, "onReceivedCardData() cardData keys: " + cardData.keySet().toString());
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            JSONArray cardDataArray = new JSONArray();
            Set<String> keys = cardData.keySet();

            for (String key : keys) {
                JSONObject cardDataObject = new JSONObject();
                cardDataObject.put(key, cardData.get(key));
                cardDataArray.add(cardDataObject);
            }
            objToReturn.put("status", "success");
            objToReturn.put("message", cardDataArray.toString());
            finalCallback.invoke(objToReturn.toString());
        }
        finalCallback = null;
    }

    @Override
    public void onFinishedProcessingTransaction(String result) {
        // The result text is passed through as "message" with status "success". This module does
        // not inspect it, so JavaScript has to interpret whatever the text says.
        Log.d(TAG, "onFinishedProcessingTransaction(): " + result);
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "success");
            objToReturn.put("message", result);
            finalCallback.invoke(objToReturn.toString());
        }
        finalCallback = null;
    }

    @Override
    public void onOnlineEMVProcess() {
        // The message is built from the selected reader's name and address. Because this clears
        // finalCallback, later events in the same transaction find no callback until another
        // bridge method parks a new one.
        String strResult = "onOnlineEMVProcess() Started: " + connectedDevice.getName() + " address:" + connectedDevice.getAddress();
        Log.d(TAG, strResult);
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "success");
            objToReturn.put("message", strResult);
            finalCallback.invoke(objToReturn.toString());

        }
        finalCallback = null;
    }

    @Override
    public void onError(ePNEnums.DeviceControllerError error, String errorStr) {
        // Unlike the other callback replies, this one carries a third field, "error", holding the
        // string form of the enum value. "message" holds the controller's description, and status
        // is "error".
        Log.d(TAG, "onError() error: " + error + " errorStr: " + errorStr);
        if (finalCallback != null) {
            JSONObject objToReturn = new JSONObject();
            objToReturn.put("status", "error");
            objToReturn.put("error", error.toString());
            objToReturn.put("message", errorStr);
            finalCallback.invoke(objToReturn.toString());
        }
        finalCallback = null;
    }
}
