/*
 * Drives sensor tags through RFID inventory access. readFenixVortexTemperature,
 * readFenixVortexPressure and readKineo first write a list of 16-bit setup words into the tag's
 * user memory bank, then read a block of user memory and decode it into a temperature, pressure or
 * three-axis value. readTitan and writeTitan go straight to a single read. The write chain is run
 * by doSetup, which recurses from each write's completion, so write n+1 starts only after write n
 * returned OK, and the chain stops at the first failing result. Every step is asynchronous: the
 * caller's completion gets the access result plus decoded values, or zeros and false on failure,
 * and the optional status callback gets a progress string before each write and read.
 */
package com.nordalio.api;

import java.util.Locale;

public class UgiFarsens {

    public interface UgiFarsensStatusCallback {
        public void run(String statusMessage);
    }

    public interface UgiFarsensWriteTitanCompletion {
        public void run(UgiInventory.TagAccessReturnValues result);
    }

    public interface UgiFarsensReadTitanCompletion {
        public void run(UgiInventory.TagAccessReturnValues result, boolean tagValid, boolean tagPosition1);
    }

    public interface UgiFarsensReadKineoCompletion {
        public void run(UgiInventory.TagAccessReturnValues result, float x, float y, float z);
    }

    public interface UgiFarsensReadFenixVortexPressureCompletion {
        public void run(UgiInventory.TagAccessReturnValues result, float pressure);
    }

    public interface UgiFarsensReadFenixVortexTemperatureCompletion {
        public void run(UgiInventory.TagAccessReturnValues result, float temperature);
    }

    /**
     * Passed as the second length argument of readTag, next to a length of 4, in the temperature
     * read, readTitan and writeTitan.
     */
    static private final int RangeSpan = 4;


    /**
     * Splits the low 16 bits of word into two bytes, high byte first, and drops higher bits: for
     * example 148 (0x94) becomes {0x00, 0x94}, and 0x12345 becomes {0x23, 0x45}.
     */
    static private byte[] dataFromWord(int word) {
        return new byte[] { (byte)((word >> 8) & 0xff), (byte)(word & 0xff) };
    }

    /**
     * One setup write: a 16-bit value for an offset in the user bank, plus a display name that is
     * used only in the status message.
     */
    static private class UgiFarsensSetup {
        final int offset;
        final int data;
        final String name;

        UgiFarsensSetup(int offset, int data, String name) {
            this.offset = offset;
            this.data = data;
            this.name = name;
        }
    }

    static private interface DoSetupCompletion {
        public void run(final UgiInventory.TagAccessReturnValues result);
    }


    /**
     * Starts the write chain at index 0, so data must hold at least one entry or data[0] throws.
     */
    static private void doSetup(final UgiTag tag, final UgiFarsensStatusCallback statusCallback, final UgiFarsensSetup[] data, final DoSetupCompletion completion) {
        UgiFarsens.doSetup(tag, statusCallback, data, 0, completion);
    }

    /**
     * Writes data[index], then does one of three things: it reports a non-OK result at once,
     * recurses to index + 1 from inside the write's completion, or reports OK after the last
     * entry. Because the next write is issued only from the completion, writes never overlap.
     */
    static private void doSetup(
        final UgiTag tag,
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensSetup[] data,
        final int index,
        final DoSetupCompletion completion
    ) {
        final UgiFarsensSetup setup = data[index];

        if(statusCallback != null) {
            statusCallback.run(String.format(Ugi.getString(R.string.UgiFarsensTagWriting), setup.name));
        }

        // Writes the two bytes from dataFromWord at setup.offset in the user bank of the tag
        // addressed by its EPC, using no password.
        tag.getInventory().writeTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, setup.offset, dataFromWord(setup.data), null, UgiInventory.NO_PASSWORD, new UgiInventory.TagAccessCompletion() {
            @Override
            public void exec(UgiTag tag, UgiInventory.TagAccessReturnValues result) {
                // A failure ends the chain here and later entries are not written, so the tag can
                // be left holding only part of the setup.
                if(result != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(result);
                    return;
                }
                else if(index < data.length - 1) {
                    doSetup(tag, statusCallback, data, index + 1, completion);
                }
                else {
                    completion.run(result);
                }
            }
        });
    }

    static public void readFenixVortexTemperature(
        final UgiTag tag, 
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensReadFenixVortexTemperatureCompletion completion
    ) {
        // Two setup writes in array order: 23 at offset 0, then 148 at offset 64 (2 * 32), the
        // same pair that readFenixVortexPressure uses.
        final UgiFarsensSetup[] data = new UgiFarsensSetup[] {
            new UgiFarsensSetup(0, 23, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),
            new UgiFarsensSetup(2 * 32, 148, Ugi.getString(R.string.UgiFarsensTagPowerMode)),
        };

        UgiFarsens.doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(final UgiInventory.TagAccessReturnValues result) {
                // A setup failure skips the read and reports 0 as the temperature, so callers must
                // check result before trusting the value.
                if(result != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(result, 0);
                    return;
                }

                if(statusCallback != null) {
                    statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingTemperature));
                }

                // Reads at offset 86 (2 * 32 + 22) with length arguments 4 and RangeSpan; the
                // decode below indexes up to data[3].
                tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 2 * 32 + 22, 4, RangeSpan, new UgiInventory.TagReadCompletion() {
                    @Override
                    public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues result) {
                        if(result != UgiInventory.TagAccessReturnValues.OK) {
                            completion.run(result, 0);
                            return;
                        }

                        // Only the second byte of each of two words is used. data[1] is the low
                        // byte, and data[3], kept signed by the byte-to-int widening, is the high
                        // byte, which gives a signed 16-bit count. For example, data[3] = 0xFF and
                        // data[1] = 0x10 give -240, and 42.5 + -240 / 480 = 42.0.
                        final int rawTemp = (data[3] << 8) | (data[1] & 0xff);
                        final float tempC = (float)(42.5 + rawTemp / 480.0);
                        System.out.println(String.format(Locale.ENGLISH, "readFenixVortexTemperature: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawTemp: %d >> tempC: %.1f", data[0], data[1], data[2], data[3], rawTemp, tempC));

                        completion.run(UgiInventory.TagAccessReturnValues.OK, tempC);
                    }
                });
            }
        });
    }

    static public void readFenixVortexPressure(
        final UgiTag tag, 
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensReadFenixVortexPressureCompletion completion
    ) {
        final UgiFarsensSetup[] data = new UgiFarsensSetup[] {
            new UgiFarsensSetup(0, 23, Ugi.getString(R.string.UgiFarsensTagAveragingMode)),
            new UgiFarsensSetup(2 * 32, 148, Ugi.getString(R.string.UgiFarsensTagPowerMode)),
        };

        UgiFarsens.doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(final UgiInventory.TagAccessReturnValues result) {
                // On setup failure no read is made and the pressure is reported as 0.
                if(result != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(result, 0);
                    return;
                }

                if(statusCallback != null) {
                    statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingPressure));
                }

                // Reads six bytes at offset 80 (2 * 32 + 16); bytes 1, 3 and 5 are the second
                // bytes of three words.
                tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 2 * 32 + 16, 6, 6, new UgiInventory.TagReadCompletion() {
                    @Override
                    public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues result) {
                        if(result != UgiInventory.TagAccessReturnValues.OK) {
                            completion.run(result, 0);
                            return;
                        }

                        // Places a signed 24-bit value in the top three bytes of the int, with
                        // data[5] highest, and the arithmetic shift by 8 moves it down while
                        // keeping its sign. For example, data[5] = 0x00, data[3] = 0x10 and
                        // data[1] = 0x00 give 0x1000 = 4096, so pres = 1.0; data[5] = 0xFF would
                        // make the value negative.
                        int rawPres = (data[5] << 24) | ((data[3] & 0xff) << 16) | ((data[1] & 0xff) << 8);
                        rawPres >>= 8;
                        final float pres =  (float)(rawPres / 4096.0);
                        System.out.println(String.format(Locale.ENGLISH, "readFenixVortexPressure: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawPres: %d >> pres: %.1f", data[0], data[1], data[2], data[3], data[4], data[5], rawPres, pres));

                        completion.run(UgiInventory.TagAccessReturnValues.OK, pres);
                    }
                });
            }
        });
    }

    static public void readKineo(
        final UgiTag tag, 
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensReadKineoCompletion completion
    ) {
        // Writes 0 at offset 70 (2 * 32 + 6) first, then 95 at offset 64, in array order.
        final UgiFarsensSetup[] data = new UgiFarsensSetup[] {
            new UgiFarsensSetup(2 * 32 + 6, 0, Ugi.getString(R.string.UgiFarsensTagRange)),
            new UgiFarsensSetup(2 * 32, 95, Ugi.getString(R.string.UgiFarsensTagPowerMode)),
        };

        UgiFarsens.doSetup(tag, statusCallback, data, new DoSetupCompletion() {
            @Override
            public void run(final UgiInventory.TagAccessReturnValues result) {
                if(result != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(result, 0, 0, 0);
                    return;
                }

                if(statusCallback != null) {
                    statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingOrientation));
                }

                // The twelve bytes from offset 80 hold six words, and each axis takes the second
                // bytes of one word pair.
                tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 2 * 32 + 16, 12, 12, new UgiInventory.TagReadCompletion() {
                    @Override
                    public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues result) {
                        if(result != UgiInventory.TagAccessReturnValues.OK) {
                            completion.run(result, 0, 0, 0);
                            return;
                        }

                        // Each axis is a signed 16-bit count: the second byte of the pair's later
                        // word is the high byte, with its sign kept by widening, and the second
                        // byte of the earlier word is the low byte. Scaling by 4 / 65536 maps
                        // -32768..32767 to -2.0 up to just under 2.0; for example, rawX = 16384
                        // gives X = 1.0.
                        final int rawX = (data[3] << 8) | (data[1] & 0xff);
                        final int rawY = (data[7] << 8) | (data[5] & 0xff);
                        final int rawZ = (data[11] << 8) | (data[9] & 0xff);
                        final float X = (float)(rawX * 4 / 65536.0);
                        final float Y = (float)(rawY * 4 / 65536.0);
                        final float Z = (float)(rawZ * 4 / 65536.0);
                        System.out.println(String.format(Locale.ENGLISH, "readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x >> rawX: %d, rawY: %d, rawZ: %d >> X: %.2f, Y: %.2f, Z: %.2f", data[0], data[1], data[2], data[3], data[4], data[5], rawX, rawY, rawZ, X, Y, Z));

                        completion.run(UgiInventory.TagAccessReturnValues.OK, X, Y, Z);
                    }
                });
            }
        });
    }

    static public void readTitan(
        final UgiTag tag, 
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensReadTitanCompletion completion
    ) {
        // Unlike the three sensor reads, no setup writes are made before this read.
        if(statusCallback != null) {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagReadingRelay));
        }

        // Reads at offset 12 (0 * 32 + 12) with length arguments 4 and RangeSpan.
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, 0 * 32 + 12, 4, RangeSpan, new UgiInventory.TagReadCompletion() {
            @Override
            public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues result) {
                if(result != UgiInventory.TagAccessReturnValues.OK) {
                    completion.run(result, false, false);
                    return;
                }

                // Only data[3] decides the state. 0x00 means valid and position 1, 0xFF means
                // valid and not position 1, and any other byte, such as 0x7F, means invalid with
                // isPosition1 false.
                final boolean isValid = data[3] == 0x00 || data[3] == (byte)0xff;
                final boolean isPosition1 = data[3] == 0x00;
                System.out.println(String.format("readKineo: rawData: 0x%02x, 0x%02x, 0x%02x, 0x%02x >> isValid: %s, isPosition1: %s", data[0], data[1], data[2], data[3], isValid ? "YES" : "NO", isPosition1 ? "YES" : "NO"));

                completion.run(UgiInventory.TagAccessReturnValues.OK, isValid, isPosition1);
            }
        });
    }

    static public void writeTitan(
        final UgiTag tag, 
        final boolean setPosition1,
        final UgiFarsensStatusCallback statusCallback,
        final UgiFarsensWriteTitanCompletion completion
    ) {
        if(statusCallback != null) {
            statusCallback.run(Ugi.getString(R.string.UgiFarsensTagSettingRelay));
        }

        // Uses offset 16 when setPosition1 is true and 14 otherwise, and hands the completion only
        // the access result; the bytes returned are not passed on.
        tag.getInventory().readTag(tag.getEpc(), UgiRfidConfiguration.MemoryBank.User, setPosition1 ? 16 : 14, 4, RangeSpan, new UgiInventory.TagReadCompletion() {
            @Override
            public void exec(UgiTag tag, byte[] data, UgiInventory.TagAccessReturnValues result) {
                completion.run(result);
            }
        });
    }
}
