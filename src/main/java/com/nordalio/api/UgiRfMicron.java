package com.nordalio.api;

public class UgiRfMicron
{
    /**
     * Magnus sensor tag models.
     */
    public enum MagnusModels
    {
        Model401,
        Model402,
        Model403
    }

    /**
     * Specifies what (if any) rssi limits are in effect.
     * @see #configToReadMagnusSensorValue(UgiRfidConfiguration base, UgiRfMicron.MagnusModels tagModel, RssiLimitTypes rssiLimitType, int limitRssiThreshold)
     */
    public enum RssiLimitTypes
    {
        None,
        LessThanOrEqual,
        GreaterThanOrEqual
    }
    /**
     * Modifies the base config so that it reads the sensor value from Magnus tags, and returns it.
     */
    static public UgiRfidConfiguration configToReadMagnusSensorValue(UgiRfidConfiguration base, MagnusModels tagModel, RssiLimitTypes rssiLimitType, int limitRssiThreshold)
    {
        // Every Magnus read forces Tari 25 and detailed per-read data. Each call overwrites these
        // fields on the caller's object and returns that same object, not a copy.
        base.forceTari25 = true;
        base.detailedPerReadData = true;
        base.detailedPerReadNumReads = 1;
        // Read 1 fetches the sensor code. Its bank and word offset depend on the model: the 401
        // uses User word 11, the 402 Reserved word 11, the 403 Reserved word 12.
        switch(tagModel)
        {
            case Model401:
                base.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.User;
                base.detailedPerReadWordOffset1 = 11;
                break;
            case Model402:
                base.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
                base.detailedPerReadWordOffset1 = 11;
                break;
            case Model403:
                base.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
                base.detailedPerReadWordOffset1 = 12;
                break;
        }
        // A limit needs two things: a select on the tag's RSSI-limit byte and a second per-read
        // fetch of the on-chip RSSI. With None, only one word is read and any existing select
        // fields are left as they are.
        if(rssiLimitType != RssiLimitTypes.None)
        {
            // The select mask is one byte. Bit 5 chooses the comparison and the threshold is ORed
            // into the same byte, so only its low byte is used.
            byte b0 = (byte) ((rssiLimitType == RssiLimitTypes.LessThanOrEqual ? 0 : 1) << 5); // bit 5 is 0 for "lessThanOrEqual" and 1 for "greaterThanOrEqual"
            byte b1 = (byte) limitRssiThreshold;
            base.selectMask = new byte[] { (byte) (b0 | b1) };
            base.selectMaskBitLength = 8;
            // The offset is in bits: 26 * 8 = 208 for the 403 and 20 * 8 = 160 for the others,
            // always in User memory.
            base.selectOffset = tagModel == MagnusModels.Model403 ? (26 * 8) : (20 * 8);
            base.selectBank = UgiRfidConfiguration.MemoryBank.User;

            // Read 2 holds the on-chip RSSI, which getMagnusOnChipRssi returns through
            // getReadData2.
            base.detailedPerReadNumReads = 2;
            if(tagModel == MagnusModels.Model401)
            {
                base.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.User;
                base.detailedPerReadWordOffset2 = 9;
            }
            else
            {
                base.detailedPerReadMemoryBank2 = UgiRfidConfiguration.MemoryBank.Reserved;
                base.detailedPerReadWordOffset2 = 13;
            }
        }
        return base;
    }

    /**
     * Returns the sensor code from the detailed per-read data.
     * Call after performing a read with detailed data output.
     */
    static public int getMagnusSensorCode(UgiInventory.DetailedPerReadData whatReadData)
    {
        // This value is only meaningful if the configuration came from
        // configToReadMagnusSensorValue.
        return whatReadData.getReadData1();
    }

    /**
     * Returns the on-chip RSSI value from the detailed per-read data.
     * Call after performing a read with detailed data output.
     */
    static public int getMagnusOnChipRssi(UgiInventory.DetailedPerReadData whatReadData)
    {
        // Read 2 is configured only when an RSSI limit other than None was requested.
        return whatReadData.getReadData2();
    }

    /**
     * Modifies the base config so that it reads the temperature from Magnus tags, and returns it.
     */
    static public UgiRfidConfiguration configToReadMagnusTemperature(UgiRfidConfiguration base)
    {
        base.forceTari25 = true;
        base.delayAfterSelect = true;
        // The minimum and maximum are both 24 so that user bytes 18 to 23, which
        // getMagnusTemperature reads, are always present.
        base.minUserBytes = 24;
        base.maxUserBytes = 24;
        base.selectMask = new byte[] { };
        base.selectMaskBitLength = 0;
        // This is an empty select mask at bit offset 224 in User memory. Together with
        // delayAfterSelect, it sends a select before the temperature word is read.
        base.selectOffset = 224;
        base.selectBank = UgiRfidConfiguration.MemoryBank.User;

        base.detailedPerReadData = true;
        base.detailedPerReadNumReads = 1;
        base.detailedPerReadMemoryBank1 = UgiRfidConfiguration.MemoryBank.Reserved;
        base.detailedPerReadWordOffset1 = 14;

        // The power starts at 25 and may be adjusted only within 23 to 27.
        base.initialPowerLevel = 25.0; // allow adjusting from 23 to 27
        base.minPowerLevel = 23.0;
        base.maxPowerLevel = 27.0;
        return base;
    }

    /**
     * Extracts the calibration data from the tag's user memory, calculates the temperature, and returns it.
     * @return the temperature in degrees celsius or -999 if the raw data is 0.
     */
    static public double getMagnusTemperature(UgiTag tag, UgiInventory.DetailedPerReadData whatReadData)
    {
        // Zero is treated as an invalid raw temperature code, and -999 is returned as a sentinel
        // value.
        if(whatReadData.getReadData1() == 0)
        {
            Ugi.log("UgiRfMicron.getMagnusTemperature: raw data is 0, invalid");
            return -999.0d;
        }
        else
        {
            // Extract Tcode1, Tcode2, Temp1, and Temp2 from user data.
            // See Magnus docs for how to interpret these.
            byte[] user = tag.getUserBytes();
            int bits1 = ((user[18] & 255) << 8) | (user[19] & 255); // byte 18, byte 19
            int bits2 = ((user[20] & 255) << 8) | (user[21] & 255); // byte 20, byte 21
            int bits3 = ((user[22] & 255) << 8) | (user[23] & 255); // byte 22, byte 23
            // These four fields pack into 12 + 11 + 12 + 11 = 46 of the 48 bits. The low 2 bits of
            // bits3 are unused.
            int tCode1 = bits1 >> 4; // high 12 bits of byte 18 and 19
            int temp1 = ((bits1 & 15) << 7) | (bits2 >> 9); // low 4 bits of byte 18 & 19 plus high 7 bits of byte 20 & 21
            int tCode2 = ((bits2 & 511) << 3) | (bits3 >> 13); // low 9 bits of byte 20 & 21 plus high 3 bits of byte 22 & 23
            int temp2 = (bits3 >> 2) & 2047; // middle 11 bits of byte 22 & 23

            // This is a linear interpolation between two calibration points, in tenths of a degree
            // offset by 800, rounded and then divided by 10. Example: tCode1=1000, tCode2=2000,
            // temp1=1000, temp2=1200 and a code of 1500 give 200*500/1000 + 1000 - 800 = 300,
            // which is 30.0 degrees.
            return Math.round((((double) ((temp2 - temp1) * (whatReadData.getReadData1() - tCode1))) / ((double) (tCode2 - tCode1))) + temp1 - 800) / 10.0d;
        }
    }
}
