// Stand-in for the card-reader vendor's SDK, which no registry serves: only the members that
// RNEpnswipeitModule calls. It plays the reader and the payment gateway: the readers are the
// phone's paired Bluetooth devices, the card is the one keyed in with setCardNo and
// setExpirationDate, and the gateway approves, refuses and voids from what it was given.
// Every event goes to the listener later, posted to the main Looper, never inside the call.
package utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import interfaces.ePNDeviceControllerListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ePNDeviceController {
    private static final String TAG = "ePNDeviceController";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ePNDeviceControllerListener listener;
    private boolean debugging = false;
    private BluetoothDevice connectedDevice;
    /** The transaction's values by setter name; clearTransaction keeps only "company". */
    private final Map<String, String> values = new HashMap<>();
    private ePNEnums.TransactionType tranType = ePNEnums.TransactionType.SALE;
    /** Approved transactions not yet voided: transaction ID to amount. */
    private final Map<String, BigDecimal> approved = new HashMap<>();
    private int lastTransID = 0;

    public ePNDeviceController(String company, String developerAPIKey, Context context) {
        values.put("company", company);
    }

    public void setMyDeviceListener(ePNDeviceControllerListener listener) {
        this.listener = listener;
    }

    public void enableDebugging(boolean on) {
        debugging = on;
        log("enableDebugging(" + on + ")");
    }

    public void startBTScan() {
        log("startBTScan()");
        List<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (devices.isEmpty()) {
            post(l -> l.onBTScanTimeout());
        } else {
            post(l -> l.onReturnBTScanResults(devices));
        }
    }

    public void stopBTScan() {
        log("stopBTScan()");
        post(l -> l.onBTStopped());
    }

    public void connect(BluetoothDevice device) {
        log("connect(" + device.getAddress() + ")");
        connectedDevice = device;
        post(l -> l.onDeviceConnected());
    }

    public void disconnect() {
        log("disconnect()");
        connectedDevice = null;
        post(l -> l.onDeviceDisconnected());
    }

    public void setAmount(String amount) { set("amount", amount); }

    public void setDescription(String description) { set("description", description); }

    public void setEmail(String email) { set("email", email); }

    public void setCompany(String company) { set("company", company); }

    public void setInv(String invoiceNum) { set("invoice", invoiceNum); }

    public void setFirstName(String firstName) { set("firstName", firstName); }

    public void setLastName(String lastName) { set("lastName", lastName); }

    public void setAddress(String address) { set("address", address); }

    public void setCity(String city) { set("city", city); }

    public void setState(String state) { set("state", state); }

    public void setZipCode(String zip) { set("zipCode", zip); }

    public void setPhone(String phone) { set("phone", phone); }

    public void setCardNo(String cardNo) { set("cardNo", cardNo); }

    public void setCVV2(String cvv2) { set("cvv2", cvv2); }

    public void setExpirationDate(String month, String year) { set("expirationDate", month + "/" + year); }

    public void setTrantype(ePNEnums.TransactionType type) {
        log("setTrantype(" + type + ")");
        tranType = type;
    }

    /** Reads the keyed-in card as the reader would read a swiped or inserted one. */
    public void startTransaction(ePNEnums.CheckCardMode mode) {
        log("startTransaction(" + mode + ")");
        String cardNo = values.get("cardNo");
        if (connectedDevice == null) {
            post(l -> l.onError(ePNEnums.DeviceControllerError.NOT_CONNECTED, "No reader connected."));
        } else if (!isValidCard(cardNo)) {
            post(l -> l.onBadSwipe());
        } else if (mode == ePNEnums.CheckCardMode.SWIPE_AND_INSERT) {
            post(l -> l.onOnlineEMVProcess());
        } else {
            Hashtable<String, String> cardData = new Hashtable<>();
            cardData.put("maskedPAN", "*".repeat(cardNo.length() - 4) + lastFour(cardNo));
            cardData.put("cardholderName", (values.getOrDefault("firstName", "") + " " + values.getOrDefault("lastName", "")).trim());
            if (values.containsKey("expirationDate")) {
                cardData.put("expirationDate", values.get("expirationDate"));
            }
            post(l -> l.onReceivedCardData(cardData));
        }
    }

    public void postTransaction() {
        log("postTransaction()");
        process(tranType);
    }

    public void postAuthOnlyTransaction() {
        log("postAuthOnlyTransaction()");
        process(ePNEnums.TransactionType.AUTH_ONLY);
    }

    public void voidTransaction(String amount, String transID) {
        log("voidTransaction(" + amount + ", " + transID + ")");
        BigDecimal given = parseAmount(amount);
        if (given == null || !approved.containsKey(transID) || approved.get(transID).compareTo(given) != 0) {
            decline("No approved transaction " + transID + " for amount " + amount + " to void.");
        } else {
            approved.remove(transID);
            String result = "VOIDED TransID:" + transID + " Amount:" + given.toPlainString();
            post(l -> l.onFinishedProcessingTransaction(result));
        }
    }

    public void clearTransaction() {
        log("clearTransaction()");
        values.keySet().retainAll(List.of("company"));
        tranType = ePNEnums.TransactionType.SALE;
    }

    /** The gateway: approves a positive amount on a valid keyed card with the next transaction ID. */
    private void process(ePNEnums.TransactionType type) {
        BigDecimal amount = parseAmount(values.get("amount"));
        String cardNo = values.get("cardNo");
        if (amount == null || amount.signum() <= 0) {
            decline("Amount must be a positive decimal.");
        } else if (!isValidCard(cardNo)) {
            decline("Missing or invalid card number.");
        } else {
            String transID = String.valueOf(++lastTransID);
            approved.put(transID, amount);
            String result = "APPROVED TransID:" + transID + " Type:" + type + " Amount:" + amount.toPlainString() + " Card:" + lastFour(cardNo);
            post(l -> l.onFinishedProcessingTransaction(result));
        }
    }

    private void decline(String reason) {
        post(l -> l.onError(ePNEnums.DeviceControllerError.DECLINED, reason));
    }

    private static BigDecimal parseAmount(String amount) {
        try {
            return new BigDecimal(amount);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** 12 to 19 digits that pass the Luhn check. */
    private static boolean isValidCard(String cardNo) {
        if (cardNo == null || !cardNo.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < cardNo.length(); i++) {
            int digit = cardNo.charAt(cardNo.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String lastFour(String cardNo) {
        return cardNo.substring(cardNo.length() - 4);
    }

    private void set(String name, String value) {
        log("set " + name);
        values.put(name, value);
    }

    private void log(String call) {
        if (debugging) {
            Log.d(TAG, call);
        }
    }

    private void post(Consumer<ePNDeviceControllerListener> event) {
        mainHandler.post(() -> event.accept(listener));
    }
}
