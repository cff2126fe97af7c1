package com.evsator.guidance;

import com.evsator.cache.CacheEntry;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

import java.io.InputStream;

import wt.api.WtAction;

public final class VoicePrompt implements WtAction {

	public boolean played = false;
	public boolean queued = false;
	String filename;
	String fallbackName;
	public int distanceFromStart;
	public int secondsFromStart;
	public PolylineNode node = null;
	public VoicePrompt next = null;
	public int startPosition = -1;
	public int endPosition = -1;
	public int wayId = -1;
	public int type;
	/**
	 * The ways meeting at the node, as angles pointing away from it (PolylineNode.buildPrompt adds
	 * them), and the angle pointing back along the road the route arrives by.
	 */
	private int[] wayAngles = new int[0];
	int inAngle;

	/**
	 * returns the first prompt, starting with this one, whose count is set
	 */
	public final VoicePrompt findActivePrompt() {
		VoicePrompt p = this;
		while (p != null) {
			if (p.type != 0)
				return p;

			p = p.next;
		}
		return null;
	}

	/**
	 * chooses the roundabout announcement from the number of exits at the
	 * node
	 */
	public final void chooseExitFile(SegmentCache cache) {
		cache.loadAround( node.toPoint(), false );
		CacheEntry ce = cache.getEntry( wayId );
		RoadSegment seg = ce.firstSegment;
		int exits = 0;
		int safety = 0;
		while (seg != null) {
			if (((seg.direction >= 0) && seg.way.isPassable()))
				++exits;

			seg = seg.next;
			safety++;
			if (safety > 100)
				break;
		}
		switch( exits ) {
		case 1 :
			filename = "RbExit1.wav";
			break;
		case 2 :
			filename = "RbExit2.wav";
			break;
		case 3 :
			filename = "RbExit3.wav";
			break;
		case 4 :
			filename = "RbExit4.wav";
			break;
		case 5 :
			filename = "RbExit5.wav";
			break;
		case 6 :
			filename = "RbExit6.wav";
			break;
		default :
			filename = "RbExit6.wav";

		}

		fallbackName = filename;

	}

	/**
	 * linear search for next active prompt
	 */
	public final VoicePrompt findNextActivePrompt() {
		VoicePrompt p = next;
		if (p == null)
			return p;

		while (p != null) {
			if (p.type != 0)
				return p;

			p = p.next;
		}
		return null;

	}

	public final void playStream(InputStream in, boolean waitForPlay) {
		if (in == null)
			return;
		try {
			VoicePlayer p = new VoicePlayer(this, in);
			// just create a player and then disappear into nirvana
			(new Thread(p)).start();
			if (!waitForPlay)
				return;

			int ticks = 0;
			long duration;
			while ((duration = p.duration) == -1) {
				Thread.sleep(100);
				if (ticks++ > 20)
					break;
			}
			Thread.sleep(duration / 1000);
		} catch (Exception f) {
			System.out.println(f.getMessage());
		}
	}

	// this gets a file played through the multimedia player
	public final void playFile() {
		if (filename == null)
			return;
		if (filename.length() < 1)
			return;
		if (AppConfig.volume == 0)
			return;
		String urlString = (filename.startsWith("//")) ? filename : AppConfig.getVoicePath() + filename;
		InputStream stream = TrafficUtils.openStream(urlString);
		playStream(stream, true);
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		queued = true;
		played = true;
	}

	public final void playWithThen() {
		if (filename == null)
			return;
		if (filename.length() < 1)
			return;
		if (AppConfig.volume == 0)
			return;
		InputStream stream = TrafficUtils.openStream(AppConfig.getVoicePath() + "Then.wav");
		playStream(stream, true);
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		stream = TrafficUtils.openStream(AppConfig.getVoicePath() + filename);
		playStream(stream, true);
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
	}

	public static void playPromptFile(String s) {
		final VoicePrompt v = new VoicePrompt();
		v.filename = s;
		v.playFile();
	}

	public final void playFallback() {
		if (fallbackName == null)
			return;
		if (fallbackName.length() < 1)
			return;
		if (AppConfig.volume == 0)
			return;
		InputStream stream = TrafficUtils.openStream(AppConfig.getVoicePath() + fallbackName);
		playStream(stream, true);
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		played = true;
	}

	// wt.api.WtAction, for plugins (AppController.getNextAction)
	public final int getActionType() {
		return type;
	}

	public final String getLat() {
		return (node == null) ? null : node.toPoint().getYString();
	}

	public final String getLon() {
		return (node == null) ? null : node.toPoint().getXString();
	}

	// distanceFromStart is the running distance along the route; the last prompt is the destination
	public final int getDistanceToEnd() {
		VoicePrompt p = this;
		while (p.next != null)
			p = p.next;
		return p.distanceFromStart - distanceFromStart;
	}

	public final WtAction getNextAction() {
		return findNextActivePrompt();
	}

	final void addAngle(int angle) {
		int[] grown = new int[wayAngles.length + 1];
		System.arraycopy(wayAngles, 0, grown, 0, wayAngles.length);
		grown[wayAngles.length] = angle;
		wayAngles = grown;
	}

	/**
	 * Degrees off the direction the route arrives in, measured as the prompt's turn (map angles,
	 * counter-clockwise): 0 straight on, 90 left, 180 the road arrived by, 270 right.
	 */
	public final int getWayAngle(int nIndex) {
		return TrafficUtils.normalizeDegrees(wayAngles[nIndex] - inAngle - 180);
	}

	public final int getNbrOfWays() {
		return wayAngles.length;
	}

}
