// Stand-in for the card-reader vendor's SDK, which no registry serves: only the members that
// RNEpnswipeitModule uses. See utils/ePNDeviceController.java for what it does instead.
package interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

import utils.ePNEnums;

/** Receives the device controller's events, always later and on the main thread. */
public interface ePNDeviceControllerListener {
    void onReturnBTScanResults(List<BluetoothDevice> devices);

    void onBTStopped();

    void onBTScanTimeout();

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onBadSwipe();

    void onReceivedCardData(Hashtable<String, String> cardData);

    void onFinishedProcessingTransaction(String result);

    void onOnlineEMVProcess();

    void onError(ePNEnums.DeviceControllerError error, String errorStr);
}
