/*
 * Paints either a white page listing trip statistics from status, one line per font height, or the
 * controller's custom layout after a time update, and keeps repainting on a Timer. Because each
 * paint schedules the next, the cycle begins with the first paint and goes on for as long as the
 * canvas keeps being painted. The back command, its touch area, the Fire action and the 0 key all
 * return through the controller's goBack.
 */
package com.evsator.ui;

import com.evsator.layout.LayoutVariables;
import com.evsator.model.TripStatistics;
import com.evsator.translation.Translation;
import com.evsator.collections.Log;
import com.evsator.util.Utils;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that shows the trip statistics, or the custom layout when one is
 * loaded, and repaints itself after every repaint delay.
 */
public final class MapCanvas extends RotatableCanvas implements CommandListener {

	/**
	 * While null, the statistics page shows one translated placeholder line instead of the
	 * figures.
	 */
	TripStatistics status = null;
	private final Command backCommand = new Command(Translation.get(48), Command.SCREEN, 1);
	/**
	 * Static, so the 2000 ms delay applies to every instance.
	 */
	private static long repaintDelay = 2000;
	private Timer timer = null;
	private RepaintTask repainter = null;

	public MapCanvas() {
		super.addMenuItem(new TouchArea(85, 85, 95, 95, "", backCommand, Integer.MIN_VALUE));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			super.controller.goBack();
		}
	}

	public void paintContent(Graphics g) {
		try {
			if (controller.layout.customLayout == null) {
				g.setColor(0xffffff);
				g.setStrokeStyle(Graphics.SOLID);
				g.fillRect(0, 0, getWidth(), getHeight());

				Utils.setFullScreen(this);
				Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				int fh = f.getHeight();

				g.setColor(0x000000);

				if (status != null) {
					g.drawString(Translation.get(146) + Utils.formatDuration(status.getElapsedTime()), 5, fh * 1, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(147) + Utils.formatDuration(status.getMovingTime()), 5, fh * 2, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(148) + Utils.formatDistanceDecimal(status.getDistance()), 5, fh * 3, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(149) + Utils.formatDistanceDecimal(status.getTotalDistance()), 5, fh * 4, Graphics.LEFT | Graphics.BASELINE);
					// Speeds are scaled by 36/100 in long arithmetic before formatting: 1000
					// becomes 36000 / 100 = 360, and because integer division drops fractions, 2
					// becomes 72 / 100 = 0.
					g.drawString(Translation.get(150) + Utils.formatSpeed(status.getAverageSpeed() * 36L / 100L), 5, fh * 5, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(151) + Utils.formatSpeed(status.getMovingAverageSpeed() * 36L / 100L), 5, fh * 6, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(152) + Utils.formatSpeed(status.getMaxSpeed() * 36L / 100L), 5, fh * 7, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(153) + status.getPointCount(), 5, fh * 8, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(154) + status.getStopCount(), 5, fh * 9, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(155) + Utils.formatDistance(status.getAscent()), 5, fh * 10, Graphics.LEFT | Graphics.BASELINE);
					g.drawString(Translation.get(156) + Utils.formatDistance(status.getDescent()), 5, fh * 11, Graphics.LEFT | Graphics.BASELINE);
				} else {
					g.drawString(Translation.get(157), 5, fh * 1, Graphics.LEFT | Graphics.BASELINE);
				}
			} else {
				try {
					g.setColor(0xffffff);
					g.setStrokeStyle(Graphics.SOLID);
					g.fillRect(0, 0, getWidth(), getHeight());
					LayoutVariables.updateTimeCalendars(controller);
					controller.layout.customLayout.draw(g, controller);
				} catch (Exception e) {
					System.out.println("Exception drawing custom layout " + e.getMessage());
				}

			}
		} catch (Exception e) {
			System.out.println("Exception during draw");
			System.out.println(e.getMessage());
		} finally {
			// Runs even after a drawing exception, so the repaint cycle continues. Every paint,
			// whatever its cause, replaces any pending repaint with one on this canvas's Timer.
			if (repainter != null) {
				repainter.cancel();
			}
			repainter = new RepaintTask(this, this);

			// The Timer is created on the first paint and reused, so one background thread runs
			// every later repaint.
			if (timer == null) {
				timer = new Timer();
			}

			timer.schedule(repainter, repaintDelay);

		}
	}

	public void onPointerDragged(int x, int y) {
	}

	/**
	 * Presses are only logged, and only when debug logging is on; drags and releases are ignored.
	 */
	public void onPointerPressed(int x, int y) {
		if (AppConfig.debugLogging) {
			long timestamp = System.currentTimeMillis();

			Log.debug("Pressed at " + timestamp);
			Log.debug("" + System.currentTimeMillis());
		}
	}

	public void onPointerReleased(int x, int y) {
	}

	protected void onKey(int keyCode) {
		// Both switches run on every key, game actions first and then raw key codes, where # and *
		// are matched but do nothing.
		switch (getGameAction(keyCode)) {
			case FIRE:
				super.controller.goBack();
				break;
		}

		switch (keyCode) {
			case KEY_POUND:
				break;

			case KEY_STAR:
				break;

			case KEY_NUM0:
				super.controller.goBack();
				break;
		}
	}
}
