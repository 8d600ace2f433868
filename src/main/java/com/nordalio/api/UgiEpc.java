package com.nordalio.api;

import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class UgiEpc {
    /**
     * 27 bytes at most.
     */
    public final static int MAX_EPC_LENGTH = 24 + 3;

    // Pass in the byte array of a tag EPC
    public UgiEpc(byte[] rawEpc) {
        // Null or longer arrays are rejected, but an empty array is accepted.
        if (rawEpc == null || rawEpc.length > MAX_EPC_LENGTH) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "Must pass in a byte array with <= %d bytes.", MAX_EPC_LENGTH));
        }
        // Stored as a copy so later changes to the caller's array cannot alter equality or
        // hashing.
        _rawEpc = Util.copyByteArray(rawEpc);
    }

    public UgiEpc(String s) {
        // No length check is made on this path.
        _rawEpc = Util.stringToByteArray(s);
    }

	// Create a new EPC
	public UgiEpc() {
		this(Jni.UtilGetNewNordaLioEpc());
	}

    @Override
    public int hashCode() {
        return Arrays.hashCode(_rawEpc);
    }

    @Override
    public boolean equals(Object obj) {
        // Two EPCs are equal when their bytes are equal.
        return obj instanceof UgiEpc && Arrays.equals(_rawEpc, ((UgiEpc)obj)._rawEpc);
    }

    @Override
    public String toString() {
        return Util.byteArrayToString(toBytes());
    }

    // Returns the byte array for the EPC
    public byte[] toBytes() {
        // Returns a copy, so callers cannot modify this EPC.
        return Util.copyByteArray(_rawEpc);
    }

    // Converts the EPC to a tag URI
    public String toTagURI() {
        return Jni.UtilEpcToTagUri(toBytes());
    }

    // Returns the string name of the manufacturer if this is an unprogrammed shelf tag
    public String getManufacturerNameIfUnprogrammed() {
		return Jni.UtilEpcGetManufacturerNameIfUnprogrammed(toBytes());
    }

    // Returns true if this is an unprogrammed shelf tag
    public boolean isUnprogrammedEpc() {
		// Unprogrammed exactly when a manufacturer name is found.
		return getManufacturerNameIfUnprogrammed() != null;
    }

    private final byte[] _rawEpc;
}
