/*
 * Reads one street record from a stream and builds its display name from two names. readFrom reads
 * an int id, four UTF strings, one skipped byte and four ints bounding the street, and returns the
 * byte count it tallied. getType gives the id for field 0 and -11 for any other field, and copy
 * returns a fresh empty entry to read into.
 */
package com.evsator.cache;

import com.evsator.collections.PositionConverter;
import com.evsator.collections.Message;
import com.evsator.translation.Translation;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GroupEntry implements Message
{
	private String shortName;
	private String typeName;
	public String primaryName;
	public String secondaryName;
	public int id;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public GroupEntry()
	{
	}

	public final String getDisplayName()
	{
		int i = 0;
		String s = "";
		if(primaryName != null && primaryName.length() > 0)
			i++;
		if(secondaryName != null && secondaryName.length() > 0)
			i++;
		// i counts the non-empty names; with both set and different, "Old Town" and "Main" give
		// "Old Town - Main".
		if(i == 2)
		{
			if(primaryName.compareTo(secondaryName) != 0)
				s = secondaryName + " - " + primaryName;
			else
				s = primaryName;
		} else
		{
			// With one name null or empty, concatenating both still yields just the other name.
			if(secondaryName != null)
				s = s + secondaryName;
			if(primaryName != null)
				s = s + primaryName;
		}
		return Translation.doCharMap(s);
	}

	public final Message copy()
	{
		return new GroupEntry();
	}

	public final String getName()
	{
		return "Street";
	}

	public final int getType(int i)
	{
		if(i == 0)
			return id;
		else
			return -11;
	}

	public final int readFrom(InputStream inputstream)
	{
		int i = 0;
		DataInputStream datainputstream = new DataInputStream(inputstream);
		try
		{
			id = datainputstream.readInt();
			i += 4;
			primaryName = datainputstream.readUTF();
			i = 4 + PositionConverter.utfLength(primaryName);
			shortName = datainputstream.readUTF();
			i += PositionConverter.utfLength(shortName);
			secondaryName = datainputstream.readUTF();
			i += PositionConverter.utfLength(secondaryName);
			typeName = datainputstream.readUTF();
			i += PositionConverter.utfLength(typeName);
			datainputstream.readByte();
			i++;
			minX = datainputstream.readInt();
			i += 4;
			minY = datainputstream.readInt();
			i += 4;
			maxX = datainputstream.readInt();
			i += 4;
			maxY = datainputstream.readInt();
			i += 4;
		} catch(Exception exception)
		{
			// On a read failure the message is printed and the count reached so far is returned.
			System.out.println(exception.getMessage());
		}
		return i;
	}
}
