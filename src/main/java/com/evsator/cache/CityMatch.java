package com.evsator.cache;

import com.evsator.collections.DataBuffer;
import com.evsator.translation.Translation;

public final class CityMatch
{
	private int extraMask;
	private String extras[];
	public CityMatch next;
	public String tag;
	public String name;
	public String nameB;
	public String nameC;
	public String address;
	public String imageUrl;
	public String textUrl, imagePath, downloadPath;
	public String websiteUrl;
	public String phoneNumber;
	public short kind;
	public int startTime;
	public int typeIndex;
	public int lonCode;
	public int latCode;
	public int distance;

	public CityMatch()
	{
		extraMask = 0;
		next = null;
		distance = Integer.MAX_VALUE;
		tag = null;
	}

	/**
	 * Field order must match the stream exactly. The discarded reads skip fields, and dropping one
	 * would shift every later value. typeIndex is read as a short.
	 */
	public final void readFrom(DataBuffer bytereader)
	{
		bytereader.readShort();
		startTime = bytereader.readInt();
		typeIndex = bytereader.readShort();
		bytereader.readShort();
		lonCode = bytereader.readInt();
		latCode = bytereader.readInt();
		bytereader.readInt();
		name = Translation.doCharMap(bytereader.readString());
		nameB = Translation.doCharMap(bytereader.readString());
		nameC = Translation.doCharMap(bytereader.readString());
		address = Translation.doCharMap(bytereader.readString());
		imageUrl = bytereader.readString();
		kind = (short)bytereader.readUnsignedByte();
		bytereader.readUnsignedByte();
		imagePath = bytereader.readString();
		textUrl = bytereader.readString();
		downloadPath = bytereader.readString();
		websiteUrl = bytereader.readString();
		phoneNumber = bytereader.readString();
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
