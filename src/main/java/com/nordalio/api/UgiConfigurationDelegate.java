package com.nordalio.api;

/**
 * Delegate for UI handling, called for first-launch operations, to set region, etc.
 */
public interface UgiConfigurationDelegate {
    /**
     * The Ugi instance this delegate serves; implementations need it to change settings such as
     * the audio jack location.
     */
    Ugi getUgi();

    void setUgi(Ugi ugi);

    boolean getSendGrokkerSerialNumber();

    void setSendGrokkerSerialNumber(boolean val);

    /**
     * Ugi is wating for microphone and any connected device(s) before proceeding;
     * inject UI appropriately.
     *
     * This method must call completion when done.
     */
    void waitUntilReady(Runnable completion);

    /**
     * Microphone permission was denied, explain that it is needed
     */
    void permissionNeeded(Runnable completion);

    /**
     * Shown after the permission request was refused; completion is expected to lead back to
     * asking for permission again.
     */
    void notifyPermissionRequestFailed(Runnable completion);

    /**
     * Tell the user that auto-rotation is not on yet, which will be needed
     */
    void notifyAutoRotateOff(Runnable completion);

    /**
     * Displays a UI telling the user the message; call completion when the user acknowledges it.
     */
    void showUserMessageBeforeFirstConnect(String message, Runnable completion);

    /**
     * Asks the user for the location of the headset jack and updates the Ugi object.
     */
    void promptAudioJackLocation();

    /**
     * Tell the user that the volume can't be adjusted; inject appropriate UI. Call completion
     * when it's time to dismiss.
     */
    void notifyCantSetVolume(Runnable completion);

    /**
     * Hides the notifyCantSetVolume() UI, if it's shown.
     */
    void cancelNotifyCantSetVolume();

    /**
     * Option flag read by the library; the default implementation starts it as true.
     */
    boolean getCheckServerForUnknownDevices();

    void setCheckServerForUnknownDevices(boolean val);

    /**
     * Option flag for sending reports; the default implementation starts it as true.
     */
    boolean getSendFirstConnectionAndAutomaticConfigurationReports();

    void setSendFirstConnectionAndAutomaticConfigurationReports(boolean val);

    /**
     * Tell the user that audio auto-configuration has completed.
     */
    void autoConfigurationCompleted(boolean success, AudioConnectionParams paramsUsed, int elapsedTimeSeconds);

    /**
     * Tell the user that audio auto-configuration is in progress with the given parameters.
     */
    void autoConfigurationProgress(final boolean just1dBsteps, final AudioConnectionParams paramsToTry, final int numParameters,
                                    final int parameterNumber, final int totalParameterSets);

    /**
     * Tell the user about the current audio configuration, and a button to force re-reading
     * this cached info.
     */
    void promptAudioReconfiguration();

    /**
     * Whether we should do automatic firmware updates. Returns YES by default.
     */
    boolean getDoAutomaticFirmwareUpdate();

    /**
     * Toggle the "automatic firmware update" option.
     */
    void setDoAutomaticFirmwareUpdate(boolean val);

    /**
     * Dismisses whatever firmware-update UI is showing, without calling any of its completions.
     */
    void abortFirmwareUpdateInteraction();

    /**
     * Informs the user of a firmware update, with buttons to start it, cancel it, or postpone it.
     */
    void promptForFirmwareUpdate(UgiFirmwareUpdateInfo updateInfo, Runnable startCompletion,
                                 Runnable cancelCompletion, Runnable postponeCompletion);

    /**
     * Updates could not be loaded; call completion once the user has acknowledged this.
     */
    void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion);

    /**
     * The firmware update is in progress; update UI.
     */
    void displayFirmwareUpdateProgress(Runnable cancelCompletion);

    /**
     * Update the firmware progress UI.
     */
    void updateFirmwareUpdateProgress(int bytesSoFar, int totalBytes, boolean canCancel);

    /**
     * The firmware upload has succeeded. Inform the user.
     */
    void notifyFirmwareUpdateSuccess(int timeElapsedSeconds, Runnable completion);

    /**
     * The firmware upload has failed. retryCompletion may be null if retrying is not possible.
     */
    void notifyFirmwareUpdateFailure(boolean updateFailedWillResetReader, Ugi.FirmwareUpdateReturnValues result,
                                     Runnable retryCompletion, Runnable cancelCompletion);

    /**
     * The UgiFirmwareUpdate() function has exited (successfully or otherwise.)
     */
    void afterFirmwareUpdate(boolean fwUpdateSuccessful);

    /**
     * Reason passed to startBackgroundAction, so the waiting UI can pick a message; Generic has no
     * specific text.
     */
    public enum WaitingCauses {
        Generic,
        LoadingFirmwareUpdate,
        LoadingRegions,
        SettingRegion,
        StartingUpdate,
        LoadingDeviceList
    };

    /**
     * Must be balanced by finishBackgroundAction, which takes no cause, so only one waiting
     * indicator at a time is assumed.
     */
    void startBackgroundAction(final WaitingCauses cause);

    void finishBackgroundAction();

}
