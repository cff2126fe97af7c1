/*
 * Downloads the text and image files of points of interest near a target position into the local
 * cache. run resets owner.worker, asks Connection2 to send a PoiMessage for a search tree around
 * owner.target with that worker as listener, and reports progress in ui.statusField. onResponse
 * walks the reply block by block, keeps only the types selected by typeKey, and fetches each
 * missing cache file for records nearer than the limit typed in owner.portField. The running flag
 * acts as a stop signal: onResponse reads only while it is false, and run sets it true once send
 * returns or fails. The ui field must be set before run.
 */
package com.evsator.ui;

import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Connection2;
import com.evsator.collections.Listener;
import com.evsator.collections.Log;
import com.evsator.collections.Message;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.CityMatch;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.PoiMessage;
import com.evsator.translation.Translation;

final class PoiDownloader implements Listener, Runnable {
	private short currentType;
	private int recordLength;
	private String typeKey;
	private CityMatch poi;
	private GeoPoint2 origin;
	private AvlIntTree connection;
	boolean running;
	ConnectionSettingsScreen ui;
	private ConnectionSettingsScreen owner;
	
	/**
	 * The marker byte only gives this constructor a distinct signature; -1 and null mark that no
	 * block or search has started.
	 */
	private PoiDownloader(ConnectionSettingsScreen outer, byte marker) {
		this.owner = outer;
		this.currentType = -1;
		this.recordLength = -1;
		this.typeKey = null;
		this.poi = null;
		this.connection = null;
		this.running = false;
		this.ui = null;
	}
	
	public final void run() {
		try {
			// Every setting goes to the owner's worker, which is the object registered as listener
			// below and so the one whose onResponse sees these values.
			owner.worker.running = false;
			owner.worker.typeKey = null;
			owner.worker.poi = new CityMatch();
			owner.worker.connection = new AvlIntTree();
			owner.worker.connection = owner.target
					.searchTree(10000);
			// ui.label becomes the type selection that onResponse passes to isFlagSet.
			owner.worker.typeKey = ui.label;
			owner.worker.origin = owner.target;
			new Connection2().send(new PoiMessage(),
					AppConfig.getMapPath(), owner.worker.connection, 0,1, owner.worker);
			ui.statusField.setString(Translation.get(56));
		} catch (Exception e) {
			ui.statusField.setString(e.getMessage());
		}
		// Reached after success or failure, so any parsing still looping in onResponse stops at
		// its next check.
		owner.worker.running = true;
	}

	public final void onResponse(Message response) {
		PoiMessage poiResponse = (PoiMessage) response;
		boolean fetchImage = true;
		// The port field is multiplied by 1000 and compared with distanceTo results: "5" gives
		// 5000. A non-numeric entry throws out of onResponse before any block is read.
		int maxDist = Integer.parseInt(this.owner.portField.getString()) * 1000;
		Integer.parseInt(this.owner.timeoutField.getString());
		// Images are fetched only when the first entry of the owner's mode choice is checked.
		if (!ConnectionSettingsScreen.getModeChoice(this.owner).isSelected(0))
			fetchImage = false;
		// the result is not used
		ConnectionSettingsScreen.getProtocolChoice(this.owner).isSelected(0);
		while (!poiResponse.stream.atEnd() && !this.running) {
			// Each block is a short type and an int length; stopPos is the position after the
			// length plus that length. Both paths stop two bytes short of it: with the header
			// ending at 6 and length 50, stopPos is 56, a skipped block advances 48 to 54, and
			// records are read while the position is below 54.
			this.currentType = (short) poiResponse.stream.readShort();
			this.recordLength = poiResponse.stream.readInt();
			int stopPos = poiResponse.stream.getPosition() + this.recordLength;
			if (!TrafficUtils.isFlagSet(this.typeKey, this.currentType)) {
				poiResponse.stream.skip(this.recordLength - 2);
			} else {
				while (poiResponse.stream.getPosition() < stopPos - 2
						&& !this.running) {
					this.poi.readFrom(poiResponse.stream);
					GeoPoint2 loc = new GeoPoint2(this.poi.lonCode, this.poi.latCode,
							(byte) 0);
					int distance = loc.distanceTo(this.origin);
					// Only records strictly nearer than maxDist are fetched; farther ones are read
					// and dropped.
					if (distance < maxDist) {
						try {
							if ((this.poi.textUrl != null)
									&& (this.poi.textUrl.length() > 1)) {
								try {
									// A file already in the cache is not fetched again and not
									// counted; sentCount counts text downloads and receivedCount
									// image downloads, and both appear in the status line.
									if (!
										(TrafficUtils.fileExists
											(TrafficUtils.getCacheFilePath
													(this.poi.textUrl))))
									{
										TrafficUtils.downloadFile(this.poi.textUrl, TrafficUtils.getCacheFilePath
												(this.poi.textUrl));
										this.owner.sentCount += 1;
										this.ui.statusField
												.setString(Translation
														.get(57)
														+ this.owner.sentCount
														+ Translation.get(58)
														+ this.owner.receivedCount
														+ Translation.get(59));
										System.gc();
									}
								} catch (Exception e) {
									// A failed download is only logged, and the loop goes on with
									// the next record.
									if (AppConfig.debugLogging)
										Log.debug("Exception downloading file : "
												+ this.poi.textUrl
												+ " :" + e.getMessage());
								}
							}
						} catch (Exception e) {
							if (AppConfig.offlineMode)
								Log.debug("Error downloading text");
						}
						try {
							if ((fetchImage)
									&& (this.poi.imageUrl != null)
									&& (this.poi.imageUrl.length() > 1)
									&& !(TrafficUtils.fileExists
											(TrafficUtils.getCacheFilePath
													(this.poi.imageUrl)))) {
								TrafficUtils.downloadFile(this.poi.imageUrl, TrafficUtils.getCacheFilePath
										(this.poi.imageUrl));
								this.owner.receivedCount += 1;
								this.ui.statusField.setString(Translation
										.get(57)
										+ this.owner.sentCount
										+ Translation.get(58)
										+ this.owner.receivedCount
										+ Translation.get(59));
							}
						} catch (Exception e) {
							if (AppConfig.offlineMode)
								Log.debug("Exception downloading image");
						}
					}
				}
			}
		}
	}

	PoiDownloader(ConnectionSettingsScreen outer) {
		this(outer, (byte) 0);
	}
}
