package com.nordalio.api;

/*
 * Stand-in for the diagnostics of the SDK's native library and its reader (see ShadowJni): the
 * echo test, the audio connection test, continuous modulation and the library's host tests. They
 * run on the core's thread against the simulated reader and its connection and report through
 * Jni's callbacks.
 */

import java.util.Locale;
import java.util.Random;

public class SimulatedDiagnostics {
    static final long ECHO_MSEC = 20, PING_MSEC = 50;
    /** Ugi.TestConnectionResults' order, and the steps that testConnectionProgressCallback reports. */
    static final int SUCCESS = 0, NOT_PLUGGED_IN = 1, CANNOT_HANDSHAKE = 2, CANNOT_GET_INFO = 3;
    static final int STEP_PLUG = 0, STEP_HANDSHAKE = 1, STEP_ECHOES = 2;

    private final Random random = new Random();
    volatile boolean cancelEcho;

    /*
     * Echo test: the host sends packets of random length that the reader echoes; as echo master
     * the reader starts series of its own, which the host echoes. It runs until cancelled or the
     * connection is lost.
     */

    private class EchoTest {
        int echoes, bytes, startedByReader;
        boolean readerIsMaster;
    }

    void echoTest(double echoMasterStartProbability, double echoMasterFinishProbability, int maxPacketDataSize, Object callbackObject) {
        cancelEcho = false;
        ShadowJni.onCore(() -> echo(new EchoTest(), echoMasterStartProbability, echoMasterFinishProbability, maxPacketDataSize, callbackObject));
    }

    private void echo(EchoTest test, double startProbability, double finishProbability, int maxPacketDataSize, Object callbackObject) {
        if (cancelEcho || !ShadowJni.isConnected()) {
            Jni.echoTestCallback(cancelEcho, callbackObject);
            return;
        }
        if (test.readerIsMaster) test.readerIsMaster = random.nextDouble() >= finishProbability;
        else test.readerIsMaster = random.nextDouble() < startProbability;
        if (test.readerIsMaster) test.startedByReader++;
        test.echoes++;
        test.bytes += 1 + random.nextInt(Math.max(1, maxPacketDataSize));
        Jni.echoTestStatusCallback(String.format(Locale.US, "%d echoes, %d bytes, %d started by the reader", test.echoes, test.bytes, test.startedByReader), callbackObject);
        ShadowJni.onCoreLater(ECHO_MSEC, () -> echo(test, startProbability, finishProbability, maxPacketDataSize, callbackObject));
    }

    /*
     * Connection test over the audio jack: the plug, a handshake with the audio parameters, then
     * the echoes
     */

    void testConnection(int samplesPerBit, int sampleRate, int numEchoPackets, SimulatedReader reader, Object callbackObject) {
        ShadowJni.onCore(() -> {
            Jni.testConnectionProgressCallback(STEP_PLUG, 0, numEchoPackets, callbackObject);
            int result = SUCCESS;
            if (!Jni.isHeadsetPluggedIn()) result = NOT_PLUGGED_IN;
            else if (reader.connection != SimulatedReader.Connection.audio || samplesPerBit <= 0 || sampleRate <= 0) result = CANNOT_HANDSHAKE;
            else if (reader.protocolVersion < ShadowJni.REQUIRED_PROTOCOL_VERSION) result = CANNOT_GET_INFO;
            if (result != SUCCESS) Jni.testConnectionCallback(result, 0, numEchoPackets, callbackObject);
            else {
                Jni.testConnectionProgressCallback(STEP_HANDSHAKE, 0, numEchoPackets, callbackObject);
                testEchoes(0, numEchoPackets, callbackObject);
            }
        });
    }

    private void testEchoes(int received, int expected, Object callbackObject) {
        if (received == expected || !Jni.isHeadsetPluggedIn()) {
            Jni.testConnectionCallback((received == expected) ? SUCCESS : NOT_PLUGGED_IN, received, expected, callbackObject);
            return;
        }
        Jni.testConnectionProgressCallback(STEP_ECHOES, received + 1, expected, callbackObject);
        ShadowJni.onCoreLater(ECHO_MSEC, () -> testEchoes(received + 1, expected, callbackObject));
    }

    /*
     * Continuous modulation: until the time is up (no time: until stopped), asking Jni whether to
     * stop at each ping
     */

    void continuousTest(int milliseconds) {
        long end = ShadowJni.now() + milliseconds;
        ShadowJni.onCore(() -> ping(milliseconds > 0, end));
    }

    private void ping(boolean timed, long end) {
        if (Jni.commandContinuousTestPingCallback() || !ShadowJni.isConnected()) Jni.commandContinuousTestCompletedCallback(true);
        else if (timed && ShadowJni.now() >= end) Jni.commandContinuousTestCompletedCallback(false);
        else ShadowJni.onCoreLater(PING_MSEC, () -> ping(timed, end));
    }

    /*
     * Host tests: checks of the library's own tables, each logged with its result
     */

    private static final String[] HOST_TEST_TYPES = { "Regions" };
    private static final String[][] HOST_TESTS = { { "Each region's name gives its index", "Each region is valid for the reader" } };
    private int hostTestType = -1;

    int hostTestTypes() {
        return HOST_TEST_TYPES.length;
    }

    int hostTests(int type) {
        return (type >= 0 && type < HOST_TESTS.length) ? HOST_TESTS[type].length : 0;
    }

    String hostTestName(int type, int number) {
        return (number >= 0 && number < hostTests(type)) ? HOST_TESTS[type][number] : null;
    }

    void hostTestInit(int type) {
        hostTestType = type;
    }

    void hostTestExit(int type) {
        if (hostTestType == type) hostTestType = -1;
    }

    void hostTestRun(int type, int number, SimulatedRegions regions, SimulatedReader reader) {
        String name = hostTestName(type, number);
        if (name == null || type != hostTestType) {
            Jni.loggingCallback("Host test " + type + "/" + number + ": not initialised");
            return;
        }
        boolean passed = true;
        for (SimulatedRegions.Region region : regions.regionTable) {
            if (number == 0) passed &= regions.indexForName(region.name) == region.region;
            else passed &= regions.valid(region.values(), reader);
        }
        Jni.loggingCallback("Host test " + HOST_TEST_TYPES[type] + ": " + name + ": " + (passed ? "passed" : "FAILED"));
    }
}
