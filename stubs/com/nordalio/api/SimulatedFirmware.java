package com.nordalio.api;

/*
 * Stand-in for the firmware update of the reader behind the SDK's native library (see ShadowJni).
 * An update's device and version come from its file name, DEVICE-MAJOR.MINOR.BUILD.ugif (HF
 * ones .uhff), as the server stand-in names them; they are compared with the reader's. An update
 * sends the records (":" lines) of the firmware texts to the reader on the core's thread,
 * reporting progress through Jni's callbacks; after a success the reader runs the new version.
 */

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimulatedFirmware {
    /** Ugi.CompatibilityValues' order. */
    static final int INVALID = 0, INCOMPATIBLE = 1, DOWNGRADE = 2, SAME_VERSION = 3, UPGRADE = 4;
    /** Ugi.FirmwareUpdateReturnValues' values. */
    static final int SUCCESS = 0, BAD_FILE = 101, INCOMPATIBLE_HARDWARE = 102, INCOMPATIBLE_VERSION = 103,
            PROTOCOL_FAILURE = 104, CANCELLED = 106, BATTERY_TOO_LOW = 107;
    /** Below this level, without external power, the reader takes no update when asked to check. */
    static final int MIN_BATTERY_PERCENT = 25;
    static final long RECORD_MSEC = 20;
    private static final Pattern FILE_NAME = Pattern.compile("(.+)-(\\d+)\\.(\\d+)\\.(\\d+)\\.(ugif|uhff)");
    private static final Pattern RECORD = Pattern.compile(":([0-9A-Fa-f]{2})+");

    /** An update file's device and version, or null when its name tells none. */
    static class Update {
        String device;
        SimulatedReader.Version version = new SimulatedReader.Version();

        static Update of(String fileName) {
            Matcher matcher = (fileName != null) ? FILE_NAME.matcher(fileName) : null;
            if (matcher == null || !matcher.matches()) return null;
            Update update = new Update();
            update.device = matcher.group(1);
            update.version.major = Integer.parseInt(matcher.group(2));
            update.version.minor = Integer.parseInt(matcher.group(3));
            update.version.build = Integer.parseInt(matcher.group(4));
            return update;
        }
    }

    volatile boolean inProgress, cancel;

    static int compare(SimulatedReader.Version a, SimulatedReader.Version b) {
        if (a.major != b.major) return Integer.compare(a.major, b.major);
        if (a.minor != b.minor) return Integer.compare(a.minor, b.minor);
        return Integer.compare(a.build, b.build);
    }

    /** The array UgiFirmwareUpdateInfo reads: compatibility, then device, version and date of the update and of its HF part. */
    static Object[] checkCompatibility(String name, String hfName, SimulatedReader reader) {
        Update update = Update.of(name), hf = Update.of(hfName);
        if (update == null || (hfName != null && hf == null)) return new Object[] { INVALID, null, 0, 0, 0, null, null, 0, 0, 0, null };
        int compatibility;
        if (!update.device.equals(reader.internalHardwareTypeName) || (hf != null && reader.hf == null)) compatibility = INCOMPATIBLE;
        else {
            int order = compare(update.version, reader.firmware);
            if (order == 0 && hf != null) order = compare(hf.version, reader.hf);
            compatibility = (order < 0) ? DOWNGRADE : (order == 0) ? SAME_VERSION : UPGRADE;
        }
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Denver"));
        String date = format.format(new Date(ShadowJni.now()));
        if (hf == null) hf = new Update();
        return new Object[] { compatibility, update.device, update.version.major, update.version.minor, update.version.build, date,
                hf.device, hf.version.major, hf.version.minor, hf.version.build, date };
    }

    /** Why the reader refuses the update, or SUCCESS. */
    private static int refusal(Update update, Update hf, List<String> records, boolean allowDowngrade, boolean checkBatteryLevel, SimulatedReader reader) {
        if (update == null || records.isEmpty()) return BAD_FILE;
        if (!update.device.equals(reader.internalHardwareTypeName) || (hf != null && reader.hf == null)) return INCOMPATIBLE_HARDWARE;
        if (!allowDowngrade && compare(update.version, reader.firmware) < 0) return INCOMPATIBLE_VERSION;
        SimulatedReader.Battery battery = reader.battery;
        if (checkBatteryLevel && battery != null && !battery.externalPower && battery.percent < MIN_BATTERY_PERCENT) return BATTERY_TOO_LOW;
        return SUCCESS;
    }

    /** The records of the firmware texts, or null when a line is neither a record nor a comment. */
    private static List<String> records(String... texts) {
        List<String> records = new ArrayList<String>();
        for (String text : texts) {
            if (text == null) continue;
            for (String line : text.split("\n")) {
                line = line.trim();
                if (RECORD.matcher(line).matches()) records.add(line);
                else if (!line.isEmpty() && !line.startsWith("#")) return null;
            }
        }
        return records;
    }

    void update(String fileName, String data, String hfName, String hfData, boolean allowDowngrade, boolean checkBatteryLevel, Object delegate, SimulatedReader reader) {
        inProgress = true;
        cancel = false;
        long start = ShadowJni.now();
        ShadowJni.onCore(() -> {
            Update update = Update.of(fileName), hf = Update.of(hfName);
            List<String> records = records(data, hfData);
            int refusal = (records == null || (hfName != null && hf == null)) ? BAD_FILE : refusal(update, hf, records, allowDowngrade, checkBatteryLevel, reader);
            if (!ShadowJni.isConnected()) refusal = PROTOCOL_FAILURE;
            if (refusal != SUCCESS) finish(refusal, start, delegate);
            else {
                int total = 0;
                for (String record : records) total += record.length() / 2;
                send(records, 0, 0, total, update, hf, reader, start, delegate);
            }
        });
    }

    /** Sends one record a step; once all are sent, the reader's loader writes them (no cancelling then). */
    private void send(List<String> records, int number, int done, int total, Update update, Update hf, SimulatedReader reader, long start, Object delegate) {
        if (!ShadowJni.isConnected()) finish(PROTOCOL_FAILURE, start, delegate);
        else if (cancel) finish(CANCELLED, start, delegate);
        else if (number < records.size()) {
            int sent = done + records.get(number).length() / 2;
            Jni.fuProgressCallback(sent, total, false, delegate);
            ShadowJni.onCoreLater(RECORD_MSEC, () -> send(records, number + 1, sent, total, update, hf, reader, start, delegate));
        } else {
            Jni.fuProgressCallback(total, total, true, delegate);
            reader.firmware = update.version;
            if (hf != null) reader.hf = hf.version;
            finish(SUCCESS, start, delegate);
        }
    }

    private void finish(int result, long start, Object delegate) {
        inProgress = false;
        Jni.fuCompletedCallback(result, (int)((ShadowJni.now() - start) / 1000), delegate);
    }
}
