package com.evsator.cache;

import com.evsator.collections.Listener;
import com.evsator.collections.Message;

/**
 * Finds the full record of one POI in the POI data of its map cell: result is the record at the
 * same position with the same type, or null.
 */
final class TrackHandler implements Listener {

	private PoiRecord target;
	CityMatch result = null;

	TrackHandler(PoiRecord target) {
		this.target = target;
	}

	// Same block framing as the POI list: records end 2 bytes before the block end
	public final void onResponse(Message response) {
		PoiMessage message = (PoiMessage) response;
		while (result == null && !message.stream.atEnd()) {
			int type = message.stream.readShort();
			int length = message.stream.readInt();
			int blockEnd = message.stream.getPosition() + length;
			if (type != target.type) {
				message.stream.skip(length - 2);
				continue;
			}
			while (message.stream.getPosition() < blockEnd - 2) {
				CityMatch record = new CityMatch();
				record.readFrom(message.stream);
				if (record.lonCode == target.lonCode && record.latCode == target.latCode) {
					result = record;
					break;
				}
			}
		}
	}
}
