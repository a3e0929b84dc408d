// Stand-in for the card-reader vendor's SDK, which no registry serves: only the members that
// RNEpnswipeitModule uses. The stand-in reader has no firmware, so nothing calls these.
package interfaces;

import utils.ePNEnums;

/** Receives a reader's firmware and configuration update events. */
public interface ePNDeviceUpdateListener {
    void onFinishedCheckingForUpdate(boolean updateAvailable, boolean updateRequired);

    void onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult deviceOTAResult);

    void onReturnUpdateProgress(double progress);

    void onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult deviceOTAResult);

    void onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult deviceOTAResult);
}
