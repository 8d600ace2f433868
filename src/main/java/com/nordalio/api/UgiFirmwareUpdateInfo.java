/*
 * Holds the version details of a firmware image pair named by name and hfName, and decides whether
 * the connected reader may use it. The constructor asks native code for a result array and copies
 * the main and optional HF version numbers and dates from fixed positions. It then calls
 * updateCompatibility, which applies the reader serial restriction and sets the compatibility
 * value. fromFiles builds an instance with no serial list, so for it only the native check
 * decides.
 */
package com.nordalio.api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UgiFirmwareUpdateInfo {
    public String getName() {
        return name;
    }

    private final String name;

    public String getHfName() {
        return hfName;
    }

    private final String hfName;

    public int getProtocol() {
        return protocol;
    }

    private final int protocol;
    public String getNotes() {
        return notes;
    }

    private final String notes;
    private final Collection<Integer> readerSerialNumbers;

    public Ugi.CompatibilityValues getCompatibilityValue() {
        return compatibilityValue;
    }

    /**
     * Not final: it is set only in updateCompatibility, which is package-visible and may run again
     * after construction.
     */
    private Ugi.CompatibilityValues compatibilityValue;

    public int getSoftwareVersionMajor() {
        return softwareVersionMajor;
    }

    public int getSoftwareVersionMinor() {
        return softwareVersionMinor;
    }

    public int getSoftwareVersionBuild() {
        return softwareVersionBuild;
    }

    public Date getSofwareVersionDate() {
        return sofwareVersionDate;
    }

    public int getHfVersionMajor() {
        return hfVersionMajor;
    }

    public int getHfVersionMinor() {
        return hfVersionMinor;
    }

    public int getHfVersionBuild() {
        return hfVersionBuild;
    }

    public Date getHfVersionDate() {
        return hfVersionDate;
    }

    private final int softwareVersionMajor;
    private final int softwareVersionMinor;
    private final int softwareVersionBuild;
    private final Date sofwareVersionDate;
    private final int hfVersionMajor;
    private final int hfVersionMinor;
    private final int hfVersionBuild;
    private final Date hfVersionDate;

    private final Ugi ugi;

    static public UgiFirmwareUpdateInfo fromFiles(String name, String hfName) {
        // Passes protocol 0, null notes and a null serial list; the null list skips the serial
        // check in updateCompatibility.
        return new UgiFirmwareUpdateInfo(Ugi.getSingleton(), name, hfName, 0, null, null);
    }

    UgiFirmwareUpdateInfo(Ugi ugi, String name, String hfName, int protocol, String notes, Collection<Integer> readerSerialNumbers) {
        this.ugi = ugi;
        this.name = name;
        this.hfName = hfName;
        this.protocol = protocol;
        this.notes = notes;
        this.readerSerialNumbers = readerSerialNumbers;
        
        // Layout read here: [0] is an index into CompatibilityValues.TABLE, [2] to [4] are the
        // main major, minor and build, [5] is the main date string, [7] to [9] are the HF major,
        // minor and build, and [10] is the HF date string. Entries 1 and 6 are not read.
        final Object[] checkResult = Jni.FirmwareCheckCompatibility(name, hfName);
        final int compatibilityIndex = (Integer)checkResult[0];
        final Ugi.CompatibilityValues compatibilityValue = Ugi.CompatibilityValues.TABLE[compatibilityIndex];
        // For INVALID, no entry past index 0 is read, and every version field becomes 0 or null.
        if(compatibilityValue == Ugi.CompatibilityValues.INVALID) {
            this.softwareVersionMajor = 0;
            this.softwareVersionMinor = 0;
            this.softwareVersionBuild = 0;
            this.sofwareVersionDate = null;
            this.hfVersionMajor = 0;
            this.hfVersionMinor = 0;
            this.hfVersionBuild = 0;
            this.hfVersionDate = null;
        }
        else {
            this.softwareVersionMajor = (Integer)checkResult[2];
            this.softwareVersionMinor = (Integer)checkResult[3];
            this.softwareVersionBuild = (Integer)checkResult[4];
            // Dates are parsed as two-digit month, two-digit day and four-digit year, taken at
            // midnight in the America/Denver time zone.
            final SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("America/Denver"));
            String dateString = (String)checkResult[5];
            Date d;
            try {
                d = df.parse(dateString);
            }
            catch(ParseException ex) {
                Ugi.log("Can't parse firmware update date: " + dateString, ex);
                // An unparsable date is logged and replaced by the current time instead of failing
                // construction.
                d = new Date();
            }
            this.sofwareVersionDate = d;

            // Without an HF name the HF fields stay 0 or null, and entries 7 to 10 are not read.
            if(hfName != null) {
                this.hfVersionMajor = (Integer)checkResult[7];
                this.hfVersionMinor = (Integer)checkResult[8];
                this.hfVersionBuild = (Integer)checkResult[9];
                dateString = (String)checkResult[10];
                try {
                    d = df.parse(dateString);
                }
                catch(ParseException ex) {
                    Ugi.log("Can't parse firmware update date: " + dateString, ex);
                    d = new Date();
                }
                this.hfVersionDate = d;
            }
            else {
                this.hfVersionMajor = 0;
                this.hfVersionMinor = 0;
                this.hfVersionBuild = 0;
                this.hfVersionDate = null;
            }
        }

        // Runs last so that the serial check sees the final version fields; this call, not the
        // local value above, sets compatibilityValue.
        this.updateCompatibility();
    }
    
    /**
     * Restricts use to the listed reader serials. Serial 1 acts as a wildcard only while a
     * required version is set and this version starts with it, whole numbers only. For example,
     * required "2.3" matches version "2.3.7" but not "2.31.0".
     */
    void updateCompatibility() {
        // A null list means no serial restriction, while an empty list rejects every reader,
        // because neither contains check can succeed.
        if(this.readerSerialNumbers != null) {
            boolean canUse = false;

            if(this.readerSerialNumbers.contains(this.ugi.getReaderSerialNumber())) {
                canUse = true;
            }
            else if(this.ugi.requiredFirmwareVersion != null && this.readerSerialNumbers.contains(1)) {
                // Built from the parsed numbers, so an INVALID image compares as "0.0.0".
                final String thisVersionString =
                    this.softwareVersionMajor + "." +
                    this.softwareVersionMinor + "." +
                    this.softwareVersionBuild;
                if((thisVersionString + ".").startsWith(this.ugi.requiredFirmwareVersion + ".")) {
                    canUse = true;
                }
            }

            if(!canUse) {
                this.compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
                return;
            }
        }

        // An allowed reader gets a fresh native check of the same names, repeating the
        // constructor's first step.
        int compatibilityIndex = (Integer)Jni.FirmwareCheckCompatibility(this.name, this.hfName)[0];
        this.compatibilityValue = Ugi.CompatibilityValues.TABLE[compatibilityIndex];
    }

    @Override
	public String toString() {
		return "UgiFirmwareUpdateInfo: " + this.name + ", " + this.protocol + ", " + this.notes;
	}

}
