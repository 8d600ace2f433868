/*
 * Supplies the default dialogs and settings for the configuration delegate: it holds the
 * preference flags and turns each callback into an alert built through UgiUiUtil with the UI
 * delegate's Context. Alerts come back as opaque Object handles that are kept in fields so later
 * calls can update or hide them: one slot for auto-configuration progress, one for the
 * firmware-update flow, one for the volume notice, and a stack for the region-setting dialogs.
 * Callers drive the order, for example progress updates after displayFirmwareUpdateProgress and
 * setRegionCancelled to tear down whatever region dialogs remain. Permission handling goes out
 * through an Activity and returns through a static callback that finds this instance via the Ugi
 * singleton.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Stack;

/**
 * Provides default implementations for UgiConfigurationDelegate
 */
public class UgiDefaultConfigurationUi implements UgiConfigurationDelegate {
    /**
     * Ugi instance used by the instance methods; it must be set through setUgi before callbacks
     * that read it, such as promptAudioJackLocation or notifyFirmwareUpdateSuccess, run.
     */
    private Ugi ugi;
    private final String DEFAULT_BUTTON_TEXT = "";

    public UgiDefaultConfigurationUi() { }

    public Ugi getUgi() {
        return ugi;
    }

    public void setUgi(Ugi val) {
        ugi = val;
    }

    private boolean sendGrokkerSerialNumber = true;

    public boolean getSendGrokkerSerialNumber() {
        return sendGrokkerSerialNumber;
    }

    public void setSendGrokkerSerialNumber(boolean val) {
        sendGrokkerSerialNumber = val;
    }

    public void waitUntilReady(Runnable completion) {
        // Hands the completion to the Ugi object, which decides when it runs; no UI is shown here.
        ugi.waitForFirstActivity(completion);
    }

    /**
     * The completion routine to call when permission is granted
     */
    private Runnable permissionNeededCompletion;

    public void permissionNeeded(Runnable completion) {
        // The completion is stored in a field because the result comes back later through the
        // static marshmallowPermissionsCallback, which has no other way to reach it.
        permissionNeededCompletion = completion;
        Intent intent = new Intent(getContext(), UgiMarshmallowPermissionActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that
        // is not an Activity, which the UI delegate's Context may be.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    static void marshmallowPermissionsCallback(boolean success) {
        // Assumes the singleton's configuration delegate is an instance of this class; any other
        // delegate type makes the cast throw ClassCastException.
        final UgiDefaultConfigurationUi ui = (UgiDefaultConfigurationUi)Ugi.singleton.getConfigurationDelegate();

        if (success) {
            ui.permissionNeededCompletion.run();
        } else {
            // On denial the failure notice is shown, and acknowledging it launches the permission
            // Activity again with the same stored completion, so the cycle repeats until
            // permission is granted.
            ui.notifyPermissionRequestFailed(new Runnable() {
                @Override
                public void run() {
                    ui.permissionNeeded(ui.permissionNeededCompletion);
                }
            });
        }
    }

    public void notifyPermissionRequestFailed(Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidNeedRecordAudioPermission),
            DEFAULT_BUTTON_TEXT, completion);
    }

    public void notifyAutoRotateOff(Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidAutoRotationOff),
                DEFAULT_BUTTON_TEXT, completion);
    }

    public void showUserMessageBeforeFirstConnect(String messages, Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageTitle),
                messages, DEFAULT_BUTTON_TEXT, completion);
    }

    public void promptAudioJackLocation() {
        // The current preference supplies the initially selected row through getInt, and the
        // chosen row goes back through fromInt, so the three labels must stay in the same order as
        // the enum's int values.
        final Ugi.AudioJackLocation audioJackLocation = getUgi().getAudioJackLocationPreference();

        final String title = Ugi.getString(R.string.UgiAndroidAudioJackLocationTitle);
        showChoices(
            new String[] {
                Ugi.getString(R.string.UgiAndroidAudioJackLocationAuto),
                Ugi.getString(R.string.UgiAndroidAudioJackLocationTop),
                Ugi.getString(R.string.UgiAndroidAudioJackLocationBottom)
            },
            audioJackLocation.getInt(),
            title,
            null,
            Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageSetButton),
            true,
            new UgiUiUtil.ShowChoicesCompletion() {
                @Override
                public void exec(int choiceIndex, String choice) {
                    // Example: picking the third label, the bottom position, gives choiceIndex 2,
                    // and fromInt(2) must yield the matching enum value before it is stored on the
                    // Ugi object.
                    Ugi.AudioJackLocation newAudioJackLocation = Ugi.AudioJackLocation.fromInt(choiceIndex);

                    getUgi().setAudioJackLocation(newAudioJackLocation);
                }
            },
            null,
            null
        );
    }

    /**
     * Handle of the volume notice while it is on screen; null means no notice is shown.
     */
    private Object notifyCantSetVolumeObject = null;

    public void notifyCantSetVolume(Runnable completion) {
        // Any earlier volume notice is hidden first, so at most one is tracked at a time.
        cancelNotifyCantSetVolume();
        notifyCantSetVolumeObject = showOk(Ugi.getString(R.string.UgiAndroidVolumeTitle), Ugi.getString(R.string.UgiAndroidVolumeBody),
                DEFAULT_BUTTON_TEXT, new Runnable() {
                    @Override
                    public void run() {
                        // The handle is cleared before the caller's completion runs, so a
                        // cancelNotifyCantSetVolume made from inside that completion does not try
                        // to hide a dialog that has already been dismissed.
                        notifyCantSetVolumeObject = null;
                        completion.run();
                    }
                });
    }

    public void cancelNotifyCantSetVolume() {
        if (notifyCantSetVolumeObject != null) {
            hideAlert(notifyCantSetVolumeObject);
            notifyCantSetVolumeObject = null;
        }
    }

    private boolean checkServerForUnknownDevices = true;
    public boolean getCheckServerForUnknownDevices() {
        return checkServerForUnknownDevices;
    }

    public void setCheckServerForUnknownDevices(boolean val) {
        checkServerForUnknownDevices = val;
    }

    private boolean sendFirstConnectionAndAutomaticConfigurationReports = true;

    public boolean getSendFirstConnectionAndAutomaticConfigurationReports() {
        return sendFirstConnectionAndAutomaticConfigurationReports;
    }

    public void setSendFirstConnectionAndAutomaticConfigurationReports(boolean val) {
        sendFirstConnectionAndAutomaticConfigurationReports = val;
    }

    /**
     * Handle of the auto-configuration progress alert, created on the first progress report and
     * cleared when hidden.
     */
    private Object acAlertDialog;

    private void hideAutoConfigAlert() {
        if (acAlertDialog != null) {
            hideAlert(acAlertDialog);
            acAlertDialog = null;
        }
    }

    /**
     * Builds a short summary of the parameters: sample rate and samples per bit, then optional
     * parts. Example: 44100 Hz, 8 samples per bit, non-symmetric sending and a threshold of 0.5
     * give "44100,8, non-symm, 0.50".
     */
    private static String getConnectionParamsDesc(AudioConnectionParams params) {
        String desc = params.getSampleRate() + "," + params.getSamplesPerBit();

        if (params.getSendNonSymmetric()) {
            desc += ", non-symm";
        }

        // The mic-filtering threshold is shown only when it is non-zero, formatted to two
        // decimals.
        if (params.getDefeatMicFilteringThreshhold() != 0.0) {
            final DecimalFormat fmt = new DecimalFormat("0.00");
            desc += ", " + fmt.format(params.getDefeatMicFilteringThreshhold());
        }

        return desc;
    }

    public void autoConfigurationProgress(final boolean just1dBsteps, final AudioConnectionParams paramsToTry,
                                                        final int numParameters, final int parameterNumber, final int totalParameterSets) {
        // Progress is shown only for the just1dBsteps phase; any other report hides the alert
        // instead.
        if (just1dBsteps) {
            // The format arguments are numParameters, parameterNumber, totalParameterSets and then
            // the parameter summary, and they must match the placeholders of the localized body
            // string in that order.
            final String message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigBody),
                    numParameters, parameterNumber, totalParameterSets, getConnectionParamsDesc(paramsToTry));
            // The first report creates the alert and later reports only replace its text, so
            // repeated progress calls do not stack dialogs.
            if (acAlertDialog == null) {
                acAlertDialog = showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), message, null, null);
            } else {
                updateAlert(acAlertDialog, message);
            }
        } else {
            hideAutoConfigAlert();
        }
    }

    public void autoConfigurationCompleted(boolean success, AudioConnectionParams paramsUsed, int elapsedTimeSeconds) {
        // The progress alert is hidden first, so the result dialog replaces it; the result dialog
        // itself is not tracked and is never hidden by this class.
        hideAutoConfigAlert();

        final String message;
        if (success) {
            message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigCompletedSuccess),
                    elapsedTimeSeconds, getConnectionParamsDesc(paramsUsed));
        } else {
            message = Ugi.getString(R.string.UgiAndroidAutoConfigCompletedFailed);
        }
        showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), message, DEFAULT_BUTTON_TEXT, null);
    }

    public void promptAudioReconfiguration() {
        final Ugi.AudioConfigurationSource infoSource = getUgi().getAudioConfigurationSource();

        // Any source value not matched by a case below keeps the literal "Unknown".
        String sourceName = "Unknown";
        switch (infoSource) {
            case Local:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceLocal);
                break;
            case Server:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceServer);
                break;
            case AutoConfig:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceAuto);
                break;
        }

        // Only the reconfigure button has an action, which forces the Ugi object to reconfigure
        // audio; the cancel action is null.
        showOkCancel(Ugi.getString(R.string.UgiAndroidAudioConfigurationTitle),
                String.format(Ugi.getString(R.string.UgiAndroidAudioConfigurationBody), sourceName),
                Ugi.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton), DEFAULT_BUTTON_TEXT,
                new Runnable() {
                    @Override
                    public void run() {
                        getUgi().forceAudioReconfiguration();
                    }
                },
                null);
    }

    private boolean doAutomaticFirmwareUpdate = true;

    public boolean getDoAutomaticFirmwareUpdate() {
        return doAutomaticFirmwareUpdate;
    }

    public void setDoAutomaticFirmwareUpdate(boolean val) {
        doAutomaticFirmwareUpdate = val;
        // The flag is stored before the singleton is asked to recheck firmware, so the new setting
        // is already in place when that check starts.
        Ugi.getSingleton().forceFirmwareGrokkerCheck();
    }

    /**
     * Single slot shared by the firmware-update dialogs: prompt, load error, progress, success and
     * failure.
     */
    private Object fuAlertDialog;

    private void hideFirmwareUpdateAlert() {
        if (fuAlertDialog != null) {
            hideAlert(fuAlertDialog);
            fuAlertDialog = null;
        }
    }

    public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo updateInfo, Runnable startCompletion,
                                        Runnable cancelCompletion, Runnable postponeCompletion) {
        // Any earlier firmware dialog is hidden before the slot is overwritten with the new one.
        hideFirmwareUpdateAlert();

        String hfString = "";
        // The HF part of the message is filled in only when the connected reader has HF support
        // and the update names an HF component; otherwise that placeholder is filled with an empty
        // string.
        if (Ugi.getSingleton().getHasHfReader() && updateInfo.getHfName() != null) {
            hfString = String.format(
                    Ugi.getString(R.string.UgiReaderDescriptionConnectedHf),
                    updateInfo.getHfVersionMajor(), updateInfo.getHfVersionMinor(), updateInfo.getHfVersionBuild()
            );
        }

        // The update button runs startCompletion and the later button runs cancelCompletion.
        fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(Ugi.getString(R.string.UgiFirmwareUpdateBody),
                updateInfo.getSoftwareVersionMajor(), updateInfo.getSoftwareVersionMinor(),
                updateInfo.getSoftwareVersionBuild(), hfString,
                updateInfo.getNotes()),
                Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton),
                Ugi.getString(R.string.UgiFirmwareUpdateLaterButton),
                startCompletion, cancelCompletion);
    }

    public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion)
    {
        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                Ugi.getString(R.string.UgiFirmwareUpdateCantLoadUpdateBody),
                DEFAULT_BUTTON_TEXT, completion);
    }

    public void displayFirmwareUpdateProgress(Runnable cancelCompletion) {
        showProgressAlert(Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate) + "...", cancelCompletion);
    }

    /**
     * Records whether the current progress alert was built with a cancel action, so
     * updateFirmwareUpdateProgress knows when to rebuild it.
     */
    private boolean fuAlertViewHasCancel;

    private void showProgressAlert(String initialMessage, Runnable cancelCompletion) {
        hideFirmwareUpdateAlert();
        // The flag is set from cancelCompletion, and a cancel button title is passed only when
        // cancelCompletion is non-null, so the flag and the dialog stay in step.
        fuAlertViewHasCancel = cancelCompletion != null;
        fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                initialMessage, null, (cancelCompletion != null) ? "" : null,
                null, cancelCompletion);
    }

    public void updateFirmwareUpdateProgress(int bytesSoFar, int totalBytes, boolean canCancel) {
        // Integer percent, truncated: 1500 of 4096 bytes gives 150000 / 4096 = 36, shown as "36%".
        // totalBytes must be non-zero, and bytesSoFar * 100 must fit in an int.
        final String progressText = (bytesSoFar * 100 / totalBytes) + "%";

        // Once the caller no longer allows cancel while the alert still has a cancel button, the
        // alert is rebuilt without a cancel completion; later calls then only update the text.
        if (!canCancel && fuAlertViewHasCancel) {
            showProgressAlert(progressText, null);
        } else {
            updateAlert(fuAlertDialog, progressText);
        }
    }

    public void notifyFirmwareUpdateSuccess(int timeElapsedSeconds, Runnable completion) {
        // The progress alert is replaced by the success dialog through the shared slot.
        hideFirmwareUpdateAlert();

        String hfString = "";
        // HF version numbers come from the singleton, while the main firmware version is read from
        // the ugi field set through setUgi.
        if (Ugi.getSingleton().getHasHfReader()) {
            hfString = String.format(
                    Ugi.getString(R.string.UgiReaderDescriptionConnectedHf),
                    Ugi.getSingleton().getHfVersionMajor(),
                    Ugi.getSingleton().getHfVersionMinor(),
                    Ugi.getSingleton().getHfVersionBuild()
            );
        }

        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(Ugi.getString(R.string.UgiFirmwareUpdateSuccessful),
                        timeElapsedSeconds, ugi.getFirmwareVersionMajor(),
                        ugi.getFirmwareVersionMinor(), ugi.getFirmwareVersionBuild(),
                        hfString), DEFAULT_BUTTON_TEXT, completion);
    }

    public void notifyFirmwareUpdateFailure(boolean updateFailedWillResetReader,           Ugi.FirmwareUpdateReturnValues result,
                                 Runnable retryCompletion, Runnable cancelCompletion) {
        hideFirmwareUpdateAlert();

        final String message;
        // A too-low battery gets its own message; every other result value uses the generic
        // failure text.
        if (result == Ugi.FirmwareUpdateReturnValues.BATTERY_TOO_LOW) {
            message = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
        } else {
            message = Ugi.getString(R.string.UgiFirmwareUpdateFailed);
        }

        // The try-again button gets a title only when a retry completion exists. The cancel
        // button's title is null when the update failure will reset the reader, and
        // DEFAULT_BUTTON_TEXT otherwise.
        fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                message,
                retryCompletion != null ? Ugi.getString(R.string.UgiFirmwareUpdateTryAgain) : null,
                !updateFailedWillResetReader ? DEFAULT_BUTTON_TEXT : null,
                retryCompletion, cancelCompletion);
    }

    public void abortFirmwareUpdateInteraction() {
        // Hides any firmware dialog still tracked in the slot.
        hideFirmwareUpdateAlert();
    }

    public void afterFirmwareUpdate(boolean fwUpdateSuccessful) {
    }

    /**
     * Receives the entered password and the testing-regions checkbox state; on cancel it gets null
     * and false.
     */
    public static interface PromptForRegionSettingPasswordCompletion {
        public void exec(String password, boolean includeTestingRegions);
    }

    /**
     * Region-setting dialogs in the order they were opened; most completions pop one entry, and
     * setRegionCancelled hides and pops everything left.
     */
    private final Stack<Object> srDialogs = new Stack<Object>();

    public void promptForRegionSettingPassword(boolean allowTestingRegions,
                                               final PromptForRegionSettingPasswordCompletion completion) {
        srDialogs.push(
        UgiUiUtil.showTextInput(
            getContext(),
            Ugi.getString(R.string.UgiSetRegionTitle),
            Ugi.getString(R.string.UgiSetRegionEnterPassword),
            "",
            null,
            InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
            allowTestingRegions ? Ugi.getString(R.string.UgiSetRegionIncludeTestingRegions) : null,
            false,
            new UgiUiUtil.ShowTextInputCompletion() {
                @Override
                public void exec(String enteredText, boolean includeTestingRegions) {
                    completion.exec(enteredText, includeTestingRegions);
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    completion.exec(null, false);
                }
            },
            new UgiUiUtil.ShowTextInputShouldEnableForTextCompletion() {
                @Override
                public boolean exec(String enteredText) {
                    // The OK action is enabled only while the entered text is non-empty.
                    return enteredText.length() > 0;
                }
            }
        ));
    }

    /**
     * @param responseCode HTTP status code
     * @param badPasswordCompletion Called on retry if the status code was 401 (bad password)
     * @param retryCompletion Called on retry otherwise
     */
    public void notifyLoadRegionFailure(int responseCode, final Runnable badPasswordCompletion, final Runnable retryCompletion) {
        // HTTP 401 is treated as a wrong password. Example: 401 shows "Incorrect password" and
        // retry runs badPasswordCompletion, while 503 shows the connectivity message and retry
        // runs retryCompletion.
        final boolean badPassword = (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED);

        srDialogs.push(
            showOkCancel(Ugi.getString(R.string.UgiSetRegionTitle),
                    (badPassword) ?  "Incorrect password" : Ugi.getString(R.string.UgiSetRegionConnectivityRequired),
                    Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                    Ugi.getSingleton().getUserMustSetRegion(false) ? null : DEFAULT_BUTTON_TEXT,
                    new Runnable() {
                        public void run() {
                            // The dialog's stack entry is popped before dispatching, so a
                            // completion that opens a new region dialog pushes onto a stack that
                            // no longer holds this one.
                            srDialogs.pop();

                            if (badPassword) {
                                badPasswordCompletion.run();
                            } else {
                                retryCompletion.run();
                            }
                        }
                    },
                    null
            )
        );
    }

    public static interface ChooseRegionCompletion {
        public void exec(String regionName);
    }

    public void chooseRegionFromRegions(final String[] regionNames, final int selectedIndex,
                                        final ChooseRegionCompletion completion) {
        // Localized names are built in parallel with the original array, so a chosen index can be
        // mapped back to the unlocalized region name that the completion expects.
        final String[] localizedRegionNames = new String[regionNames.length];

        for (int i = 0; i < regionNames.length; i++) {
            localizedRegionNames[i] = Ugi.getSingleton().getLocalizedRegionName(regionNames[i]);
        }

        srDialogs.push(
            showChoices(localizedRegionNames, selectedIndex,
                UgiUiUtil.getUseNordaLioStyleAlerts() ?
                    Ugi.getString(R.string.UgiSetRegionTitle) : Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
                Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
                Ugi.getString(R.string.UgiSetRegionSetButtonText),
                !ugi.getUserMustSetRegion(false),
                new UgiUiUtil.ShowChoicesCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choice) {
                        // Pops the chooser's entry before reporting the original region name for
                        // the chosen index.
                        srDialogs.pop();
                        completion.exec(regionNames[choiceIndex]);
                    }
                },
                new UgiUiUtil.ShowChoicesConfirmationCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choice, final Runnable onConfirmed) {
                        // Confirming a choice opens a warning dialog on top of the chooser; both
                        // of its buttons pop that warning's entry, and only the set button goes on
                        // to run onConfirmed.
                        srDialogs.push(
                                showOkCancel(
                                        Ugi.getString(R.string.UgiSetRegionTitle),
                                        Ugi.getString(R.string.UgiSetRegionWarning),
                                        Ugi.getString(R.string.UgiSetRegionSetButtonText),
                                        DEFAULT_BUTTON_TEXT,
                                        new Runnable() {
                                            public void run() {
                                                srDialogs.pop();
                                                onConfirmed.run();
                                            }
                                        },
                                        new Runnable() {
                                            public void run() {
                                                srDialogs.pop();
                                            }
                                        }
                                )
                        );
                    }
                },
                null
            )
        );
    }

    public void setRegionCancelled() {
        // Hides and pops every remaining region dialog, newest first; it does nothing when the
        // stack is empty.
        while (!srDialogs.empty()) {
            hideAlert(srDialogs.pop());
        }
    }

    /**
     * Intentionally does nothing; the region-setting flow needs no default UI after success.
     */
    public void afterSetRegionSuccess() { }


    public void notifySetRegionSuccess(String regionName, final Runnable completion) {
        srDialogs.push(
            showOk(
                Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionSuccess), regionName),
                Ugi.getString(R.string.UgiSetRegionSuccessContinueButton),
                new Runnable() {
                    public void run() {
                        // The dialog's entry is popped before the continue completion runs,
                        // keeping the stack in step with what is on screen.
                        srDialogs.pop();
                        completion.run();
                    }
                }
            )
        );
    }

    /**
     * Offers only a try-again action, whose completion pops this dialog and retries; the cancel
     * title and cancel action are both null.
     */
    public void notifySetRegionFailure(String regionName, final Runnable completion) {
        srDialogs.push(
            showOkCancel(
                Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionFailure), regionName),
                Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                null,
                new Runnable() {
                    public void run() {
                        srDialogs.pop();
                        completion.run();
                    }
                },
                null
            )
        );
    }

    public void notifyFirmwareDoesNotSupportSetRegion() {
        srDialogs.push(
            showOk(
                Ugi.getString(R.string.UgiSetRegionTitle),
                "This firmware version does not support region setting. Please update the firmware first.",
                DEFAULT_BUTTON_TEXT,
                new Runnable() {
                    public void run() {
                        srDialogs.pop();
                    }
                }
            )
        );
    }

    /**
     * Maps each waiting cause to its localized message; Generic goes to the default branch, so the
     * waiting UI gets an empty message.
     */
    public void startBackgroundAction(WaitingCauses cause) {
        final String message;

        switch (cause) {
            case LoadingFirmwareUpdate:
                message = Ugi.getString(R.string.UgiWaitingLoadingUpdate);
                break;
            case LoadingRegions:
                message = Ugi.getString(R.string.UgiWaitingLoadingRegions);
                break;
            case SettingRegion:
                message = Ugi.getString(R.string.UgiWaitingSettingRegion);
                break;
            case StartingUpdate:
                message = Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate);
                break;
            case LoadingDeviceList:
                message = Ugi.getString(R.string.UgiAndroidWaitingLoadingDeviceInfo);
                break;
            default:
                message = "";
                break;
        }
        showWaiting(message);
    }

    public void finishBackgroundAction() {
        hideWaiting();
    }

    /**
     * Every dialog built here uses the Context of the UI delegate registered with UgiUiUtil, so
     * one must be registered before any callback runs.
     */
    public Context getContext() {
        return UgiUiUtil.getUiDelegate().getContext();
    }

    /**
     * The show helpers delegate to UgiUiUtil and return its dialog handle; callers keep that
     * handle only when the dialog must later be updated or hidden.
     */
    public Object showChoices(String[] choices, int initialSelectedIndex, String title, String message,
                            String actionButtonTitle, boolean canCancel,
                            final UgiUiUtil.ShowChoicesCompletion actionCompletion,
                            final UgiUiUtil.ShowChoicesConfirmationCompletion confirmationCompletion,
                            final Runnable cancelCompletion) {
        return UgiUiUtil.showChoices(getContext(), choices, initialSelectedIndex, title, message,
                actionButtonTitle, canCancel, actionCompletion, confirmationCompletion, cancelCompletion);
    }

    public Object showOkCancel(String title, String message, String okButtonTitle,
                              String cancelButtonTitle, Runnable completion, Runnable cancelCompletion) {
        return UgiUiUtil.showOkCancel(getContext(), title, message, okButtonTitle, cancelButtonTitle, completion, cancelCompletion);
    }

    public Object showOk(String title, String message, String okButtonTitle, Runnable completion) {
        return UgiUiUtil.showOk(getContext(), title, message, okButtonTitle, completion);
    }

    /**
     * Takes a handle returned by one of the show helpers above.
     */
    public void hideAlert(Object alertDialog) {
        UgiUiUtil.hideUI(alertDialog);
    }

    public void updateAlert(Object alertDialog, String message) {
        UgiUiUtil.updateAlert(alertDialog, message);
    }

    public void showWaiting(String message, Runnable cancelCompletion) {
        UgiUiUtil.showWaiting(getContext(), message, cancelCompletion);
    }

    public void showWaiting(String message) {
        UgiUiUtil.showWaiting(getContext(), message);
    }

    public void hideWaiting() {
        UgiUiUtil.hideWaiting();
    }
}
