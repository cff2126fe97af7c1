package com.evsator.map;

import com.evsator.draw.ByteReader;
import com.evsator.translation.Translation;

public final class PlaceRecord
{
	private int extraMask;
	private String extras[];
	public PlaceRecord next;
	public String tag;
	public String nameA;
	public String nameB;
	public String nameC;
	public String nameD;
	public String nameE;
	public String codeA;
	public String codeB;
	public String codeC;
	public short kind;
	public int startTime;
	public int endTime;
	public int startIndex;
	public int endIndex;
	public int rank;

	public PlaceRecord()
	{
		extraMask = 0;
		next = null;
		rank = 0x7fffffff;
		tag = null;
	}

	/**
	 * Field order must match the stream exactly. The discarded reads skip fields, and dropping one
	 * would shift every later value. endTime is read as a short.
	 */
	public final void readFrom(ByteReader bytereader)
	{
		bytereader.readShort();
		startTime = bytereader.readInt();
		endTime = bytereader.readShort();
		bytereader.readShort();
		startIndex = bytereader.readInt();
		endIndex = bytereader.readInt();
		bytereader.readInt();
		nameA = Translation.doCharMap(bytereader.readString());
		nameB = Translation.doCharMap(bytereader.readString());
		nameC = Translation.doCharMap(bytereader.readString());
		nameD = Translation.doCharMap(bytereader.readString());
		nameE = bytereader.readString();
		kind = (short)bytereader.readUnsignedByte();
		bytereader.readUnsignedByte();
		bytereader.readString();
		codeA = bytereader.readString();
		bytereader.readString();
		codeB = bytereader.readString();
		codeC = bytereader.readString();
		extraMask = bytereader.readUnsignedByte();
		// Always eight slots, one per mask bit. Slots whose bit is clear stay null, and strings
		// are read in ascending bit order.
		extras = new String[8];
		// each set bit of the mask announces one more string
		for(int i = 0; i < 8; i++)
			if((extraMask & 1 << i) != 0)
				extras[i] = Translation.doCharMap(bytereader.readString());

	}
}
