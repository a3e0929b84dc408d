// Stand-in for the card-reader vendor's SDK, which no registry serves: only the members that
// RNEpnswipeitModule and the stand-in controller use.
package utils;

public class ePNEnums {
    public enum TransactionType { SALE, RETURN, AUTH_ONLY }

    public enum CheckCardMode { SWIPE, SWIPE_AND_INSERT }

    /** What the stand-in controller reports through onError. */
    public enum DeviceControllerError { NOT_CONNECTED, DECLINED }

    public enum ePNDeviceOTAResult { SUCCESS, FAILED }
}
