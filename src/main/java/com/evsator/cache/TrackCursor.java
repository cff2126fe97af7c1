package com.evsator.cache;

import com.evsator.collections.DataBuffer;

/**
 * Read cursor over a track's point buffer with a position of its own, so an iterator can walk the
 * points while the track keeps appending to the same buffer. inZeroRun is set by the track when
 * the point just read starts a segment.
 */
public final class TrackCursor {
	private DataBuffer buffer;
	private int position;
	public boolean inZeroRun;

	public TrackCursor(DataBuffer buffer) {
		this.buffer = buffer;
		this.position = 0;
	}

	public final boolean atEnd() {
		return position >= buffer.getLength();
	}

	/**
	 * True when the header byte just read was the first byte of the buffer: the first point
	 * starts a segment as a break marker does.
	 */
	public final boolean followsBreak() {
		return position == 1;
	}

	public final int readByte() {
		return buffer.getData()[position++];
	}

	public final int readUnsignedByte() {
		return buffer.getData()[position++] & 0xFF;
	}

	public final int readInt() {
		byte[] data = buffer.getData();
		position += 4;
		return data[position - 4] << 24 | (data[position - 3] & 0xff) << 16 | (data[position - 2] & 0xff) << 8 | data[position - 1] & 0xff;
	}
}
