/*
 * Helpers for hex text conversion, thread hand-offs, HTTP loading, file and stream I/O, Gson JSON
 * and zip extraction. Network loads run on a new background thread through
 * loadUrlToByteArrayOrFile, then hand the response code, message and body or file result to a
 * completion callback posted on the main-thread Handler. That Handler is the only shared state:
 * init must run on the main thread before any runOnMainThread or load call. Most I/O helpers catch
 * failures, log them through Ugi.log and return null, false or an empty string instead of
 * throwing.
 */
package com.nordalio.api;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * General utility functions.
 */
public class Util {
    /**
     * A null array passes through as null; otherwise the copy is a separate array, so later
     * changes to either side don't affect the other.
     */
    public static byte[] copyByteArray(byte[] src) {
        return (src != null) ? src.clone() : null;
    }

    /**
     * Encodes each byte as two uppercase hex digits, high nibble first, so the result is twice the
     * array length; {0x3C, -1} gives "3CFF", and a null array gives null.
     */
    public static String byteArrayToString(byte[] ba) {
        String s;

        if (ba == null) {
            s = null;
        }
        else {
            StringBuilder sb = new StringBuilder(ba.length * 2);

            for (int i = 0; i < ba.length; i++) {
                // The byte widens to a signed int, so -1 becomes 0xFFFFFFFF and the shift keeps
                // the sign bits; the 0x0f mask reduces each half to 0..15, giving 'F' and 'F'.
                int b = ba[i];

                sb.append(Util.NibbleToChar((b >> 4) & 0x0f));
                sb.append(Util.NibbleToChar(b & 0x0f));
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Takes a value 0..15; 7 gives '0' + 7 = '7', and 11 gives ('A' - 10) + 11 = 'B'.
     */
    private static char NibbleToChar(int b) {
        int base = (b < 10) ? '0' : ('A' - 10);

        return (char)(base + b);
    }

    /**
     * Decodes pairs of hex digits in either case, so the result holds length / 2 bytes: "3cff"
     * gives {0x3C, -1}, and with "ABC" the trailing 'C' is never read. Any non-hex digit makes the
     * whole result null, not a partial array.
     */
    public static byte[] stringToByteArray(String s) {
        byte[] ba = new byte[s.length() / 2];

        for (int i = 0; i < ba.length; i++) {
            int b1 = CharToNibble(s.charAt(i * 2));

            if (b1 == -1) {
                ba = null;
                break;
            }

            int b2 = CharToNibble(s.charAt(i * 2 + 1));

            if (b2 == -1) {
                ba = null;
                break;
            }

            ba[i] = (byte)((b1 << 4) | b2);
        }

        return ba;
    }

    /**
     * Returns -1 for any character outside 0-9, a-f and A-F, which stringToByteArray treats as the
     * signal to give up.
     */
    private static int CharToNibble(char c) {
        return (c >= '0' && c <= '9') ? c - '0' :
               (c >= 'a' && c <= 'f') ? c - 'a' + 10 :
               (c >= 'A' && c <= 'F') ? c - 'A' + 10 :
               -1;
    }

    /**
     * Each call starts a new thread. Any Throwable from the task is logged and ends that thread
     * quietly; the caller never sees it.
     */
    public static void runInBackground(final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runInBackground", t);
                }
            }});

        thread.start();
    }

    /**
     * Set only by init; until then it is null and every main-thread post fails.
     */
    private static Handler mainThreadHandler;

    /**
     * A Handler built with no arguments binds to the Looper of the calling thread, so this must
     * run on the main thread for the runOnMainThread methods to live up to their names.
     */
    static void init() {
        Util.mainThreadHandler = new Handler();
    }

    /**
     * Queues the task on the main thread and returns at once; a Throwable from the task is logged,
     * not rethrown into the Looper.
     */
    public static void runOnMainThread(final Runnable runnable) {
        Util.mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }});
    }

    /**
     * The delay is in milliseconds, measured from this call, and errors are logged the same way as
     * in runOnMainThread.
     */
    public static void runOnMainThreadDelayed(final long milleseconds, final Runnable runnable) {
        Util.mainThreadHandler.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    Ugi.log("Uncaught exception in runOnMainThread", t);
                }
            }}, milleseconds);
    }

    /**
     * Downloads to the file on a background thread, then calls the callback on the main thread
     * with the code and message. The file is written only for HTTP 200; on an IOException the code
     * stays 0 and the message null.
     */
    public static void loadUrlToFile(final String urlString, final File file, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final LoadUrlToFileCompletion callback) {
        Util.runInBackground(new Runnable() {
            @Override public void run() {
                // One-element arrays act as holders the background call can fill in, since the
                // anonymous classes can only capture final locals.
                final int[] responseCode = new int[1];
                final String[] responseMessage = new String[1];

                Util.loadUrlToByteArrayOrFile(urlString, method, requestData, contentType, verboseDebug, responseCode, responseMessage, file);

                Util.runOnMainThread(new Runnable() {
                    @Override public void run() {
                        callback.exec(responseCode[0], responseMessage[0]);
                    }});
            }});
    }

    /**
     * Logs the request and its outcome at levels set by UgiServer, then runs the load. The
     * callback is always called, on the main thread, and for a non-200 code it still gets whatever
     * body the server sent.
     */
    public static void loadUrlToByteArray(final String urlString, final String method, final byte[] requestData, final String contentType, final LoadUrlToByteArrayCompletion callback) {
        if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
            Ugi.log("LOAD URL: " + method + ": " + urlString + ((requestData != null) ? ": " + requestData.length + " bytes passed" : ""));

            if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Verbose)) {
                if (requestData != null) {
                    Ugi.log("    " + new String(requestData));
                }
            }
        }

        // Verbose request and header logging inside the loader is turned on only when the current
        // debug level's ordinal is at least Verbose's.
        Util.loadUrlToByteArrayLow(urlString, method, requestData, contentType, UgiServer.getSingleton().getDebugLevel().ordinal() >= UgiServer.DebugLevels.Verbose.ordinal(), new LoadUrlToByteArrayCompletion() {
            @Override public void exec(byte[] data, int responseCode, String responseMessage) {
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Error)) {
                        Ugi.log("   ERROR: " + responseCode + ": " + responseMessage);
                    }
                }
                else {
                    if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.Data)) {
                        // Data level logs the whole body as text, while OneLine level logs only
                        // its length and says nothing about an empty body.
                        if (data != null && data.length > 0) {
                            Ugi.log("   RETURN: " + data.length + " bytes: " + new String(data));
                        }
                        else {
                            Ugi.log("   RETURN: no data");
                        }
                    }
                    else if (UgiServer.getSingleton().isDebugLevelOrAbove(UgiServer.DebugLevels.OneLine)) {
                        if (data != null && data.length > 0) {
                            Ugi.log("   RETURN: " + data.length + " bytes");
                        }
                    }
                }

                callback.exec(data, responseCode, responseMessage);
            }});
    }

    /**
     * Same thread hand-off as loadUrlToFile, but with no file passed, so the result is the body
     * bytes; it is null if an IOException ended the request.
     */
    static void loadUrlToByteArrayLow(final String urlString, final String method, final byte[] requestData, final String contentType, final boolean verboseDebug, final LoadUrlToByteArrayCompletion callback) {
        Util.runInBackground(new Runnable() {
            @Override public void run() {
                final int[] responseCode = new int[1];
                final String[] responseMessage = new String[1];

                // The cast holds because loadUrlToByteArrayOrFile returns a byte array, or null,
                // whenever its file argument is null.
                final byte[] data = (byte[])Util.loadUrlToByteArrayOrFile(urlString, method, requestData, contentType, verboseDebug, responseCode, responseMessage, null);

                Util.runOnMainThread(new Runnable() {
                    @Override public void run() {
                        callback.exec(data, responseCode[0], responseMessage[0]);
                    }});
            }});
    }

    // Returns the file when a file is given, otherwise the response bytes; null on failure.
    private static Object loadUrlToByteArrayOrFile(String urlString, String method, byte[] requestData, String contentType, boolean verboseDebug, int[] responseCode, String[] responseMessage, File file) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod(method);

            // A body is sent only when requestData is non-null; setDoOutput must be set before
            // getOutputStream, and Content-Type is added only when given.
            if (requestData != null) {
                if (contentType != null) {
                    urlConnection.setRequestProperty("Content-Type", contentType);
                }

                urlConnection.setDoOutput(true);

                OutputStream os = urlConnection.getOutputStream();

                os.write(requestData);
            }

            if (verboseDebug) {
                Ugi.log("REQUEST: " + method + ": " + urlString + ((requestData != null) ? ", " + requestData.length + " bytes" : ""));

                if (urlConnection.getHeaderFields() == null) {
                    Ugi.log("   (No header fields)");
                }
                else {
                    for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
                        Ugi.log("   HEADER: " + header.getKey() + " = " + header.getValue());
                    }
                }
            }
            
            // HttpURLConnection ignores connect when the connection is already open, so this is
            // harmless if an earlier call has opened it.
            urlConnection.connect();

            responseCode[0] = urlConnection.getResponseCode();
            responseMessage[0] = urlConnection.getResponseMessage();

            // In file mode the body is written only for HTTP 200; any other code returns null
            // without reading the body.
            if (file != null) {
                if (verboseDebug) {
                    Ugi.log("RESPONSE CODE: " + responseCode[0]);
                }

                if (responseCode[0] == HttpURLConnection.HTTP_OK) {
                    Util.steamToFile(urlConnection.getInputStream(), file);
                    return file;
                }

                return null;
            }

            InputStream stream;

            if (responseCode[0] == HttpURLConnection.HTTP_OK) {
                stream = urlConnection.getInputStream();
            }
            else {
                // On a non-200 code the body comes from the error stream, so byte-array callers
                // still receive the server's error text along with the code (none: no bytes).
                stream = urlConnection.getErrorStream();
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // getErrorStream can return null, in which case the result is an empty array, not
            // null.
            if (stream != null) copyStreamToStream(stream, baos);

            byte[] data = baos.toByteArray();

            if (verboseDebug) {
                Ugi.log("RESPONSE CODE: " + responseCode[0] + ", data: " + data.length + " bytes");
            }

            return data;
        }
        catch (IOException ex) {
            Ugi.log("Can't load URL: " + urlString + ": " + ex.getMessage());

            return null;
        }
        finally {
            // Runs after every return and after the catch, so the connection is released on
            // success, non-200 codes and errors alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Completion for file downloads; it receives only the HTTP status, because the file itself is
     * the output.
     */
    public interface LoadUrlToFileCompletion { void exec(int responseCode, String responseMessage); }

    public interface LoadUrlToByteArrayCompletion { void exec(byte[] data, int responseCode, String responseMessage); }

    /**
     * Always encodes as UTF-8, matching stringFromBytes, so the two round-trip; the file is
     * replaced, not appended to.
     */
    public static void stringToFile(File file, String string) throws IOException {
        Util.byteArrayToFile(file, string.getBytes("UTF-8"));
    }

    /**
     * Any I/O error reaches the caller; the stream is closed either way.
     */
    public static void byteArrayToFile(File file, byte[] ba) throws IOException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            fos.write(ba);
        }
        finally {
            Util.silentClose(fos);
        }
    }

    /**
     * Only the output file is closed here; the input stream stays open and belongs to the caller.
     */
    public static void steamToFile(InputStream inStream, File file) throws IOException {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            Util.copyStreamToStream(inStream, fos);
        }
        finally {
            Util.silentClose(fos);
        }
    }

    /**
     * Reads the whole file into memory; a missing file throws FileNotFoundException to the caller.
     */
    public static byte[] byteArrayFromFile(File file) throws IOException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            return byteArrayFromStream(fis);
        }
        finally {
            Util.silentClose(fis);
        }
    }

    /**
     * Returns null when the file can't be read, with nothing logged, so null is the caller's only
     * sign of failure.
     */
    public static String stringFromFile(File file) {
        String s = null;

        try {
            byte[] ba = byteArrayFromFile(file);

            s = stringFromBytes(ba);
        }
        catch (IOException ex) {
            // Not logged; maybe the file just doesn't exist.  The caller can tell good or bad from null or not.
        }

        return s;
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; failed
     * deletes are ignored, since the boolean result is dropped.
     */
    public static void recursiveDelete(File file) {
        if (file.isDirectory()) {
            Util.deleteAllFilesInDir(file);
        }

        file.delete();
    }

    public static void deleteAllFilesInDir(File dir) {
        // listFiles returns null for a non-directory or on an I/O error, and that case deletes
        // nothing.
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                Util.recursiveDelete(file);
            }
        }
    }

    public static void logFiles(File file, boolean recursive) {
        if (file.exists()) {
            Ugi.log("------ Dump files at " + file.getAbsolutePath());
            Util.logFiles2(file, 2, recursive);
        }
        else {
            Ugi.log("------ Dump files at " + file.getAbsolutePath() + " ---- DOES NOT EXIST");
        }
    }

    private static void logFiles2(File file, int indent, boolean recursive) {
        // "%2c" pads a single space to width 2, so indent sets the leading spaces; the 'd' flag
        // marks directories and the size is right-aligned in six columns.
        Ugi.log(String.format("%" + indent + "c%c   %6d   %s", ' ', file.isDirectory() ? 'd' : ' ', file.length(), file.getName()));

        if (recursive && file.isDirectory()) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File f: files) {
                    // Each level adds four spaces, so a top entry starts at 2 and its children at
                    // 6.
                    Util.logFiles2(f, indent + 4, true);
                }
            }
        }
    }

    /**
     * Decodes as UTF-8 and returns null for a null array; every Java platform supports UTF-8, so
     * the catch is not expected to run.
     */
    public static String stringFromBytes(byte[] ba) {
        String s = null;

        if (ba != null) {
            try {
                s = new String(ba, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // This should never happen.
                Ugi.log("stringFromBytes", ex);
            }
        }

        return s;
    }

    /**
     * Returns an empty string, not null, if Gson throws while serializing.
     */
    public static String jsonObjectToString(Object object, boolean pretty) {
        try {
            Gson gson = pretty ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
            return gson.toJson(object);
        }
        catch (Exception ex) {
            Ugi.log("Util.jsonObjectToString: " + object, ex);
            return "";
        }
    }

    public static void jsonObjectToFile(Object object, File file) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);

            // The writer is closed first so its buffered text reaches the file; the finally then
            // closes the underlying stream as well.
            OutputStreamWriter fosw = new OutputStreamWriter(fos);
            Gson gson = new Gson();

            gson.toJson(object, fosw);

            fosw.close();
        }
        catch (IOException ex) {
            Ugi.log("While saving " + file.getAbsolutePath(), ex);
        }
        finally {
            Util.silentClose(fos);
        }
    }

    /**
     * Returns null when the file can't be opened or its JSON doesn't parse; the cast to T is
     * unchecked, so a mismatch with resultClass shows up only at the caller.
     */
    public static <T> T jsonObjectFromFile(File file, Class resultClass) {
        T result = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);

            result = jsonObjectFromStream(fis, resultClass);
        }
        catch (IOException ex) {
            Ugi.log("While loading " + file.getAbsolutePath());
        }
        finally {
            Util.silentClose(fis);
        }
        return result;
    }

    /**
     * Same parsing as jsonObjectFromStream, reading from memory.
     */
    public static <T> T jsonObjectFromByteArray(byte[] ba, Class resultClass) {
        return jsonObjectFromStream(new ByteArrayInputStream(ba), resultClass);
    }

    /**
     * Only JsonSyntaxException is caught and turned into null; the reader uses the platform
     * default charset and the stream is not closed here.
     */
    public static <T> T jsonObjectFromStream(InputStream in, Class resultClass) {
        T result = null;

        try {
            Gson gson = new Gson();
            InputStreamReader isr = new InputStreamReader(in);

            result = (T) gson.fromJson(isr, resultClass);
        }
        catch (JsonSyntaxException ex) {
            Ugi.log("While parsing", ex);
        }

        return result;
    }

    /**
     * Extracts each entry under destDirectory, returning true only if every entry is written; on
     * any failure it logs and returns false, leaving the files already written in place.
     */
    public static boolean unzipFile(File zipFile, File destDirectory) {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry entry;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);

            String destPath = destDirectory.getCanonicalPath();
            // The trailing separator stops a sibling such as "/data/out2" from passing a prefix
            // test meant for "/data/out".
            String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;

            entry = zis.getNextEntry();

            while (entry != null) {
                String filename = entry.getName();
                File newFile = new File(destDirectory, filename);
                // Canonical paths resolve ".." and links, so an entry named "../x" under
                // "/data/out" becomes "/data/x" and is rejected.
                String newPath = newFile.getCanonicalPath();

                if (!newPath.equals(destPath) && !newPath.startsWith(destPrefix)) {
                    throw new IOException("Zip entry outside destination directory: " + filename);
                }

                if (entry.isDirectory()) {
                    // mkdir creates just one level, so a directory entry nested below ones the
                    // archive doesn't list is not created.
                    newFile.mkdir();
                }
                else {
                    fos = new FileOutputStream(newFile);

                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // this copies one entry's bytes only.
                    Util.copyStreamToStream(zis, fos);

                    fos.close();
                    // Cleared so the finally doesn't close the stream a second time; it is
                    // non-null there only if a copy failed.
                    fos = null;
                }

                entry = zis.getNextEntry();
            }

            zis.closeEntry();
            zis.close();

            return true;
        }
        catch (Exception ex) {
            Ugi.log("unzipping file", ex);
            return false;
        }
        finally {
            Util.silentClose(fis);
            Util.silentClose(fos);
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns zero or less, then returns the byte count;
     * neither stream is closed.
     */
    public static int copyStreamToStream(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        byte[] buffer = new byte[4096];
        int read = in.read(buffer);

        while (read > 0) {
            total += read;

            out.write(buffer, 0, read);

            read = in.read(buffer);
        }

        return total;
    }

    /**
     * Reads until end of stream and leaves the stream open.
     */
    public static byte[] byteArrayFromStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Util.copyStreamToStream(in, baos);

        return baos.toByteArray();
    }

    /**
     * Uses the platform default charset, unlike the UTF-8 used by stringFromBytes.
     */
    public static String stringFromStream(InputStream in) throws IOException {
        byte[] ba = Util.byteArrayFromStream(in);

        return new String(ba);
    }

    /**
     * Returns the bytes before the next '\n', each taken as one char, so only single-byte text
     * decodes correctly; a '\r' is kept. At end of stream it returns what was read, an empty
     * string if nothing was.
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();

        while (true) {
            int b = in.read();

            if (b == -1) break;

            char c = (char)b;

            if (b == '\n') break;

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Accepts null, and logs a close failure instead of throwing, so it can run in finally blocks
     * without masking an earlier exception; the other overloads behave the same.
     */
    public static void silentClose(InputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                Ugi.log("silentClose", ex);
            }
        }
    }

    public static void silentClose(OutputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
                Ugi.log("silentClose", ex);
            }
        }
    }

    public static void silentClose(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException ex) {
                Ugi.log("silentClose", ex);
            }
        }
    }

    public static void silentClose(Writer w) {
        if (w != null) {
            try {
                w.close();
            } catch (IOException ex) {
                Ugi.log("silentClose", ex);
            }
        }
    }
}
