package com.nordalio.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/*
 * The device's audio configuration: from the SDK's preferences (the last automatic
 * configuration), else from the device list res/raw/android_devices, else from the server.
 *
 * The device list is a JSON array of entries; the server answers
 * GET /devices/info?manufacturer=M&model=X with one entry (404 for an unknown device):
 *   {"manufacturer": "Nordalio", "model": "Reference Phone",
 *    "configuration": {"jackOnTop": true, "alwaysHaveAudioFocus": false, "userMessage": null,
 *      "audioConnectionParams": {"samplesPerBit": 8, "sampleRate": 44100, "sampleFilter": null,
 *        "sendNonSymmetric": true, "defeatMicFilteringThreshhold": 0.25}}}
 * manufacturer and model are matched against Build.MANUFACTURER and Build.MODEL, ignoring case;
 * audio parameters left out keep AudioConnectionParams' defaults (numInputBuffers,
 * inputBufferSize, numOutputBuffers, outputBufferSize may be given too).
 *
 * Reports are posted to /devices/reports as
 *   {"kind": "firstConnection" | "autoConfig", "manufacturer": M, "model": X,
 *    "source": "Unknown" | "Local" | "Server" | "AutoConfig" (firstConnection: where the
 *        configuration in use came from),
 *    "success": true | false, "elapsedSeconds": N (autoConfig only),
 *    "audioConnectionParams": {...} (in use, or found by autoConfig; left out if none)}
 */
class DeviceInfo {

    /**
     * delayed is false when the completion runs inside getDeviceInfo, and true when it runs from
     * finishLoading.
     */
    interface GetDeviceInfoCompletion {
        void exec(DeviceInfo info, boolean delayed);
    }

    static class Configuration {
        private boolean jackOnTop;
        private boolean alwaysHaveAudioFocus;
        /**
         * Shown before the first connection; null for none.
         */
        private String userMessage;
        private AudioConnectionParams audioConnectionParams;

        boolean isJackOnTop() { return jackOnTop; }
        boolean isAlwaysHaveAudioFocus() { return alwaysHaveAudioFocus; }
        String getUserMessage() { return userMessage; }
        AudioConnectionParams getAudioConnectionParams() { return audioConnectionParams; }
    }

    /**
     * success and elapsedSeconds are boxed so that a kind which does not use them leaves them null
     * rather than false or 0.
     */
    private static class Report {
        String kind;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String source;
        Boolean success;
        Integer elapsedSeconds;
        AudioConnectionParams audioConnectionParams;
    }

    String manufacturer;
    String model;
    Configuration configuration;

    private static final String AUTO_CONFIGURATION_KEY = "deviceInfoAutoConfiguration";
    private static final String CONNECTED_ONCE_KEY = "deviceInfoConnectedOnce";
    private static final String FIRST_CONNECTION_REPORTED_KEY = "deviceInfoFirstConnectionReported";

    /**
     * All state is static: one per process, and init sets it back for each new Ugi.
     */
    private static Ugi ugi;
    private static boolean loading;
    private static boolean loaded;
    /**
     * The device's own entry, from the list or the server; null for an unknown device.
     */
    private static DeviceInfo listedInfo;
    /**
     * The configuration in use; null when automatic configuration is needed.
     */
    private static DeviceInfo info;
    private static Ugi.AudioConfigurationSource source = Ugi.AudioConfigurationSource.Unknown;
    private static boolean connectedOnce;
    private static final ArrayList<GetDeviceInfoCompletion> waitingCompletions = new ArrayList<GetDeviceInfoCompletion>();

    /**
     * Starts over for a new Ugi. With startLoading, loading starts now rather than at the first
     * getDeviceInfo.
     */
    static void init(Ugi _ugi, boolean startLoading) {
        ugi = _ugi;
        loading = loaded = false;
        listedInfo = info = null;
        source = Ugi.AudioConfigurationSource.Unknown;
        waitingCompletions.clear();
        // Kept in preferences, so the flag survives restarts, unlike the rest of this state.
        connectedOnce = preferences(ugi).getBoolean(CONNECTED_ONCE_KEY, false);
        // Otherwise the first getDeviceInfo starts loading.
        if (startLoading) load();
    }

    /**
     * The PD67 handheld has the reader built in; it is told by its model name.
     */
    static boolean getIsPD67() {
        // startsWith, so every model name that begins with PD67 counts.
        return Build.MODEL.startsWith("PD67");
    }

    private static SharedPreferences preferences(Ugi ugi) {
        return ugi.getContext().getSharedPreferences(Ugi.PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    private static void load() {
        loading = true;
        // Looked up even when a saved configuration wins, so setAudioConfigurationFromAutoConfig
        // can copy jackOnTop and alwaysHaveAudioFocus from it.
        listedInfo = findInDeviceList(ugi.getContext());
        String saved = preferences(ugi).getString(AUTO_CONFIGURATION_KEY, null);
        // Order of precedence: the saved automatic configuration, then the device list, then the
        // server.
        if (saved != null) {
            finishLoading(new Gson().fromJson(saved, DeviceInfo.class), Ugi.AudioConfigurationSource.AutoConfig);
        }
        else if (listedInfo != null) {
            finishLoading(listedInfo, Ugi.AudioConfigurationSource.Local);
        }
        else if (ugi.getConfigurationDelegate().getCheckServerForUnknownDevices()) {
            UgiServer.getSingleton().apiGet("/devices/info?manufacturer=" + UgiServer.urlEncode(Build.MANUFACTURER) + "&model=" + UgiServer.urlEncode(Build.MODEL), DeviceInfo.class, new UgiServer.ApiJsonCompletion<DeviceInfo>() {
                @Override
                public void exec(DeviceInfo result, int responseCode) {
                    // A null result (an unknown device) leaves listedInfo null and the source
                    // Unknown.
                    listedInfo = result;
                    finishLoading(result, Ugi.AudioConfigurationSource.Server);
                }
            });
        }
        else {
            // Unknown with info null: the device needs automatic configuration.
            finishLoading(null, Ugi.AudioConfigurationSource.Unknown);
        }
    }

    private static DeviceInfo findInDeviceList(Context context) {
        InputStream in = context.getResources().openRawResource(R.raw.android_devices);
        DeviceInfo[] list = Util.jsonObjectFromStream(in, DeviceInfo[].class);
        Util.silentClose(in);
        if (list != null) {
            for (DeviceInfo entry : list) {
                // equalsIgnoreCase(null) is false, so an entry without a manufacturer or model
                // never matches.
                if (Build.MANUFACTURER.equalsIgnoreCase(entry.manufacturer) && Build.MODEL.equalsIgnoreCase(entry.model)) return entry;
            }
        }
        return null;
    }

    private static void finishLoading(DeviceInfo found, Ugi.AudioConfigurationSource foundSource) {
        info = found;
        // Unknown whenever nothing was found, whatever source the caller passed.
        source = (found != null) ? foundSource : Ugi.AudioConfigurationSource.Unknown;
        loaded = true;
        if ((Ugi.loggingStatus & Ugi.LoggingTypes.STATE) != 0) Ugi.log("STATE: device info for " + Build.MANUFACTURER + " " + Build.MODEL + ": " + source);
        // Copied and cleared before any completion runs: loaded is already true, so a completion
        // that calls getDeviceInfo again runs at once instead of being added to the list being
        // walked.
        ArrayList<GetDeviceInfoCompletion> completions = new ArrayList<GetDeviceInfoCompletion>(waitingCompletions);
        waitingCompletions.clear();
        for (GetDeviceInfoCompletion completion : completions) completion.exec(info, true);
    }

    /**
     * Gives the configuration in use (null if there is none) to the completion, at once if it is
     * loaded, else once loading is done (delayed).
     * @return true if the completion has to wait
     */
    static boolean getDeviceInfo(GetDeviceInfoCompletion completion) {
        // Without init (the PD67 has no audio jack) there is nothing to load.
        if (!loading && ugi != null) load();
        // Without init, the completion gets whatever info holds at once.
        if (loaded || ugi == null) {
            completion.exec(info, false);
            return false;
        }
        // Loading is under way; finishLoading runs this completion with delayed true.
        waitingCompletions.add(completion);
        return true;
    }

    static DeviceInfo getDeviceInfoAfterLoaded() {
        return info;
    }

    static Ugi.AudioConfigurationSource getAudioConfigurationSource() {
        return source;
    }

    /**
     * A successful result becomes the configuration in use and is kept for the next start.
     */
    static void setAudioConfigurationFromAutoConfig(Ugi ugi, boolean success, AudioConnectionParams params, int elapsedSeconds) {
        if (success) {
            DeviceInfo result = new DeviceInfo();
            result.manufacturer = Build.MANUFACTURER;
            result.model = Build.MODEL;
            result.configuration = new Configuration();
            // Only these two settings come from the list entry; userMessage stays null.
            if (listedInfo != null && listedInfo.configuration != null) {
                result.configuration.jackOnTop = listedInfo.configuration.jackOnTop;
                result.configuration.alwaysHaveAudioFocus = listedInfo.configuration.alwaysHaveAudioFocus;
            }
            result.configuration.audioConnectionParams = params;
            info = result;
            source = Ugi.AudioConfigurationSource.AutoConfig;
            // Read back by load at the next init, which then wins over the list and the server.
            preferences(ugi).edit().putString(AUTO_CONFIGURATION_KEY, Util.jsonObjectToString(result, false)).apply();
        }
        // The report goes out on failure too; a failed run leaves the configuration in use
        // unchanged.
        Report report = new Report();
        report.kind = "autoConfig";
        report.success = success;
        report.elapsedSeconds = elapsedSeconds;
        report.audioConnectionParams = params;
        sendReport(ugi, report);
    }

    /**
     * Forgets the automatic configuration and the configuration in use, so the next connection
     * is configured automatically.
     */
    static void resetPreferences(Ugi ugi) {
        // listedInfo is kept, so a later automatic configuration still copies the list entry's
        // settings.
        preferences(ugi).edit().remove(AUTO_CONFIGURATION_KEY).apply();
        info = null;
        source = Ugi.AudioConfigurationSource.Unknown;
    }

    static void reportConnectedIfFirstConnection(Ugi ugi) {
        SharedPreferences preferences = preferences(ugi);
        if (preferences.getBoolean(FIRST_CONNECTION_REPORTED_KEY, false)) return;
        // The flag is set before sending, whether the post succeeds or reports are turned off, so
        // a first connection is reported at most once.
        preferences.edit().putBoolean(FIRST_CONNECTION_REPORTED_KEY, true).apply();
        Report report = new Report();
        report.kind = "firstConnection";
        report.source = source.name();
        report.audioConnectionParams = (info != null && info.configuration != null) ? info.configuration.audioConnectionParams : null;
        sendReport(ugi, report);
    }

    private static void sendReport(Ugi ugi, Report report) {
        // The delegate's setting is checked for each report.
        if (!ugi.getConfigurationDelegate().getSendFirstConnectionAndAutomaticConfigurationReports()) return;
        UgiServer.getSingleton().apiPost("/devices/reports", report, Object.class, new UgiServer.ApiJsonCompletion<Object>() {
            @Override
            public void exec(Object result, int responseCode) {
                // A refused report is only logged and never sent again.
                if (responseCode != HttpURLConnection.HTTP_OK) Ugi.log("DeviceInfo: report not taken by the server: " + responseCode);
            }
        });
    }

    /**
     * Called on the library's thread when the audio connection is made.
     */
    static void setConnectedOnce() {
        // Preferences are written only on the first call; later calls change nothing.
        if (!connectedOnce) {
            connectedOnce = true;
            preferences(ugi).edit().putBoolean(CONNECTED_ONCE_KEY, true).apply();
        }
    }

    static boolean getConnectedOnce() {
        return connectedOnce;
    }
}
