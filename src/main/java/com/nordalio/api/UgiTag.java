package com.nordalio.api;

import java.util.Date;

/**
 * A UHF and/or HF transponder (in the case of multi-protocol tags) inventoried via an {@link UgiInventory}.  The tag's
 * UHF user and TID bytes may or may not be present, depending on the configuration of the reader provided to the
 * inventory's runtime options.
 */
public class UgiTag
{
	/**
	 * Lists values returned from {@link #getHfTagType()}.
	 */
	public enum HfTagTypes
	{
		/**
		 * The codes are single bits. fromInt accepts only these exact values.
		 */
		Unknown(0),
		Iso15693(1),
		Iso14443A(2),
		Topaz(4),
		Felica(8);

		private final int mInternalCode;

		HfTagTypes(int ic) { mInternalCode = ic; }

		/**
		 * Converts an internal code to an HfTagTypes value.
		 *
		 * @param code Internal code to convert.
		 * @return Converted code.
		 */
		public static HfTagTypes fromInt(int code)
		{
			// A code with several bits set, such as 3, or any other value gives Unknown, never
			// null.
			return
				code == 0x1 ? Iso15693 :
				code == 0x2 ? Iso14443A :
				code == 0x4 ? Topaz :
				code == 0x8 ? Felica : Unknown;
		}

		/**
		 * Gets internal code.
		 *
		 * @return Internal code.
		 */
		public int getInternalCode() { return mInternalCode; }
	}

	private final UgiInventory inventory;
	/**
	 * Null until update() has run once. After that it is replaced by a new object on each update,
	 * not modified.
	 */
	private UgiTagReadState tagReadState;
	/**
	 * Not final because changeEpc can replace it after construction.
	 */
	private UgiEpc epc;
	/**
	 * The constructor and update store these arrays as passed. Null means that memory area was not
	 * requested.
	 */
	private byte[] tidBytes;
	private byte[] userBytes;
	private byte[] reservedBytes;
	/**
	 * Fixed at construction. The getter hands out a new Date, so callers cannot change it.
	 */
	private final Date firstRead;
	private HfTagTypes hfTagType;
	private String hfName;
	private String hfShortDescription;
	private String hfLongDescription;
	private int hfIso15693dsfid;
	private int hfIso15693afi;
	private int hfIso15693infoFlags;
	private int hfIso15693icReference;
	private int hfIso15693numBlocks;
	private int hfIso15693blockSize;
	private int hfIso14443Aatqa;
	private int hfIso14443Asak;
	private int hfIso14443AmemorySize;
	private int hfTopazAtqa;
	private int hfTopazHr;
	private int hfFelicaIcCode;
	private int hfFelicaSystemCode;

	/**
	 * Gets the UHF EPC-96 instance identifying this tag.
	 *
	 * @return EPC.  (UHF tags only.)
	 */
	public UgiEpc getEpc() { return epc; }

	/**
	 * Gets the time when the reader first singulated this tag.
	 *
	 * @return <p>Time of the first read.</p>
	 */
	public Date getFirstRead() { return new Date(firstRead.getTime()); }

	/**
	 * Gets the tag's UHF tag identifier (TID) bytes.
	 *
	 * @return TID bytes.  This is null if not requested at the time of the tag's reporting.  (UHF tags only.)
	 */
	public byte[] getTidBytes() { return Util.copyByteArray(tidBytes); }

	/**
	 * Gets the tag's UHF user bytes.
	 *
	 * @return User bytes.  This is null if not requested at the time of the tag's reporting.  (UHF tags only.)
	 */
	public byte[] getUserBytes() { return Util.copyByteArray(userBytes); }

	/**
	 * Gets the tag's UHF reserved bytes, which includes the kill and access passwords.
	 *
	 * @return Reserved bytes.  This is null if not requested at the time of the tag's reporting.  (UHF tags only.)
	 */
	public byte[] getReservedBytes() { return Util.copyByteArray(reservedBytes); }

	/**
	 * Gets the tag's HF protocol type. (HF tags only.)
	 *
	 * @return HF tag type or Unknown if unknown type.
	 */
	public HfTagTypes getHfTagType() { return hfTagType; }

	/**
	 * Gets the tag's HF name. (HF tags only.)
	 *
	 * @return HF tag name or null if unknown tag name.
	 */
	public String getHfName() { return hfName; }

	/**
	 * Gets the tag's HF short description. (HF tags only.)
	 *
	 * @return HF tag short description or null if unknown tag short description.
	 */
	public String getHfShortDescription() { return hfShortDescription; }

	/**
	 * Gets the tag's HF long description. (HF tags only.)
	 *
	 * @return HF tag long description or null if unknown tag long description.
	 */
	public String getHfLongDescription() { return hfLongDescription; }

	/**
	 * Gets the ISO 15693 tag's HF DSFID. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 DSFID.
	 */
	public int getHfIso15693dsfid() { return hfIso15693dsfid; }

	/**
	 * Gets the ISO 15693 tag's HF AFI. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 AFI.
	 */
	public int getHfIso15693afi() { return hfIso15693afi; }

	/**
	 * Gets the ISO 15693 tag's HF information flags. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 information flags.
	 */
	public int getHfIso15693infoFlags() { return hfIso15693infoFlags; }

	/**
	 * Gets the ISO 15693 tag's HF IC reference. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 IC reference.
	 */
	public int getHfIso15693icReference() { return hfIso15693icReference; }

	/**
	 * Gets the ISO 15693 tag's HF number of blocks. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 number of blocks.
	 */
	public int getHfIso15693numBlocks() { return hfIso15693numBlocks; }

	/**
	 * Gets the ISO 15693 tag's HF block size in bytes. (HF ISO 15693 tags only.)
	 *
	 * @return HF ISO 15693 block size in bytes.
	 */
	public int getHfIso15693blockSize() { return hfIso15693blockSize; }

	/**
	 * Gets the 14443a tag's ATQA. (HF ISO 14443a tags only.)
	 *
	 * @return HF ISO 14443a ATQA.  Invalid if zero.
	 */
	public int getHfIso14443Aatqa() { return hfIso14443Aatqa; }

	/**
	 * Gets the 14443a tag's SAK. (HF ISO 14443a tags only.)
	 *
	 * @return HF ISO 14443a SAK.  Invalid if zero.
	 */
	public int getHfIso14443Asak() { return hfIso14443Asak; }

	/**
	 * Gets the 14443a tag's memory size. (HF ISO 14443a tags only.)
	 *
	 * @return HF ISO 14443a memory size.  Invalid if zero.
	 */
	public int getHfIso14443AmemorySize() { return hfIso14443AmemorySize; }

	/**
	 * Gets the Topaz tag's ATQA. (HF Topaz tags only.)
	 *
	 * @return HF Topaz ATQA.  Invalid if zero.
	 */
	public int getHfTopazAtqa() { return hfTopazAtqa; }

	/**
	 * Gets the Topaz tag's HR. (HF Topaz tags only.)
	 *
	 * @return HF Topaz HR.  Invalid if zero.
	 */
	public int getHfTopazHr() { return hfTopazHr; }

	/**
	 * Gets the Felica tag's IC code. (HF Felica tags only.)
	 *
	 * @return HF Felica IC Code.
	 */
	public int getHfFelicaIcCode() { return hfFelicaIcCode; }

	/**
	 * Gets the Felica tag's System code. (HF Felica tags only.)
	 *
	 * @return HF Felica System code.
	 */
	public int getHfFelicaSystemCode() { return hfFelicaSystemCode; }

	/**
	 * Gets the tag's up-to-date data including recent RF power levels
	 * (UHF tags only.)
	 * 
	 * @return Real-time tag data.
	 */
	public UgiTagReadState getTagReadState() { return tagReadState; }

	/**
	 * Returns false if this tag currently can no longer be seen by the reader.
	 *
	 * @return <p>Visibility state.</p>
	 */
	public boolean isVisible() { return tagReadState.isVisible(); }

	/**
	 * Gets the inventory responsible for instantiating this tag.
	 *	
	 * @return <p>Inventory responsible for instantiating this tag.</p>
     */
	public UgiInventory getInventory() { return inventory; }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
	{
        // Produces the EPC text, then for each non-null area a part such as ", 4 user bytes: "
        // plus the byte text. Absent areas are left out.
        String s = epc.toString();
        if(userBytes != null) s += ", " + userBytes.length + " user bytes: " + Util.byteArrayToString(userBytes);
        if(tidBytes != null) s += ", " + tidBytes.length + " tid bytes: " + Util.byteArrayToString(tidBytes);
        if(reservedBytes != null) s += ", " + reservedBytes.length + " reserved bytes: " + Util.byteArrayToString(reservedBytes);
        return s;
    }

	/** @exclude */
	UgiTag(UgiInventory _inventory, UgiEpc _epc, byte[] tid, byte[] user, byte[] reserved, long firstReadTime, int[] hfData, String hfName, String hfShortDescription, String hfLongDescription)
	{
		inventory = _inventory;
		epc = _epc;
		tidBytes = tid;
		userBytes = user;
		reservedBytes = reserved;
		firstRead = new Date(firstReadTime);
		// Without hfData every HF field keeps its default: type null, strings null, numbers 0.
		if(hfData != null)
		{
			// hfData[0] is the type code, and the meaning of the following entries depends on it.
			// Iso15693 needs 7 entries, Iso14443A needs 4, and Topaz and Felica need 3.
			hfTagType = HfTagTypes.fromInt(hfData[0]);
			this.hfName = hfName;
			this.hfShortDescription = hfShortDescription;
			this.hfLongDescription = hfLongDescription;

			// Unknown has no case, so only the type and the three strings are set for it.
			switch(hfTagType)
			{
				case Iso15693:
					hfIso15693dsfid = hfData[1];
					hfIso15693afi = hfData[2];
					hfIso15693infoFlags = hfData[3];
					hfIso15693icReference = hfData[4];
					hfIso15693numBlocks = hfData[5];
					hfIso15693blockSize = hfData[6];
					break;
				case Iso14443A:
					hfIso14443Aatqa = hfData[1];
					hfIso14443Asak = hfData[2];
					hfIso14443AmemorySize = hfData[3];
					break;
				case Topaz:
					hfTopazAtqa = hfData[1];
					hfTopazHr = hfData[2];
					break;
				case Felica:
					hfFelicaIcCode = hfData[1];
					hfFelicaSystemCode = hfData[2];
					break;
			}
		}
	}

	/** @exclude */
	void update(byte[] tid, byte[] user, byte[] reserved, boolean isVisible, int totalReads, long mostRecentRead, double mostRecentRssiI, double mostRecentRssiQ, int[] readHistory)
	{
		// All three areas are replaced on every update, including by null.
		tidBytes = tid;
		userBytes = user;
		reservedBytes = reserved;
		// A new read state is built each time, linked back to this tag.
		tagReadState = new UgiTagReadState(this, isVisible, totalReads, mostRecentRead, mostRecentRssiI, mostRecentRssiQ, readHistory);
	}

	/** @exclude */
	void changeEpc(UgiEpc newEpc) { epc = newEpc; }
}
