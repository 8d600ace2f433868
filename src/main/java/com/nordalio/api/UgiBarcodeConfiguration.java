package com.nordalio.api;

/**
 * Instances come only from getDefaultConfiguration, which reads the values through Jni; the
 * constructor is package-private so callers outside the package cannot build one directly.
 */
public class UgiBarcodeConfiguration {
    UgiBarcodeConfiguration() { }

    public static UgiBarcodeConfiguration getDefaultConfiguration() {
        return Jni.barcodeConfigurationDefault();
    }

    /**
     * When true, use locally-generated tones for barcode scanning if possible.
     */
    public boolean useLocalSoundIfPossible;

    /**
     * Volume of the barcode reading tone.
     */
    public double volume;

}
