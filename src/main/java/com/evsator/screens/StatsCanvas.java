package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.label.LabelRenderer;
import com.evsator.label.SkinNode;
import com.evsator.cache.GpsStatus;
import com.evsator.ui.AppConfig;
import com.evsator.ui.RepaintTask;
import com.evsator.ui.RotatableCanvas;
import com.evsator.ui.TouchArea;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A canvas that shows an overview of the current
 * GPS track in the form of average speed, maximum and minimum
 * elevation and e.t.c.
 */
public final class StatsCanvas extends RotatableCanvas implements CommandListener {
	/**
	 * A reference to the current track
	 * to be drawn
	 */
	public GpsStatus stats = null;

	/**
	 * The delay before the screen is redrawn
	 */
	private static long refreshDelayMs = 2000;

	/**
	 * Timer driving the periodic redraw, and its pending task
	 */
	private Timer updateTimer = null;
	private RepaintTask pendingRepaint = null;

	/**
	 * Name of the custom layout to draw, if there is one
	 */
	public String layoutName = "info";

	public final boolean isFullscreen() {
		return false;
	}

	public final SkinNode currentLayout() {
		return super.controller.layout.findNode(layoutName);
	}

	private final Command backCommand = new Command(
			Translation.get(48), Command.SCREEN, 1);

	/**
	 * Creates the screen with its back command
	 */
	public StatsCanvas() {
		// unlabeled back button
		addMenuItem(new TouchArea(85, 85, 95, 95, "", backCommand,
				Integer.MIN_VALUE));

		this.setCommandListener(this);
	}

	/**
	 * actionCode must not be null. Only "back" is consumed here; any other code returns false for
	 * the caller to handle.
	 */
	public final boolean handleBack(final String actionCode) {
		if (actionCode.equals("back")) {
			super.controller.goBack();
			return true;
		}

		return false;
	}

	public final void commandAction(final Command c,
			final Displayable d) {
		if (c == backCommand) {
			super.controller.goBack();
		}
	}

	/**
	 * Paints the content of the object
	 */
	public final void paintContent(final Graphics g) {
		// Every path, including the early return after a custom layout, passes through the finally
		// block. A repaint is therefore rescheduled even when drawing throws.
		try {
		/**
		 * Use the custom layout if there is one
		 */
		if (super.controller.layout.findNode(layoutName) != null) {
			try {
				g.setColor(0xffffff);
				g.setStrokeStyle(Graphics.SOLID);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				LabelRenderer.prepare(super.controller);
				super.controller.layout.findNode(layoutName)
				.paint(g, super.controller, null);
			} catch (Exception ex) {
				System.out.println("Exception drawing custom layout "
						+ ex.getMessage());
			}
			return;
		}
		/**
		 * Fill a white rectangle so that all the members of the
		 * item are drawn over clear background
		 */
		g.setColor(0xffffff);
		g.setStrokeStyle(Graphics.SOLID);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		TrafficUtils.setFullScreen(this);

		Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int h = defaultFont.getHeight();
		g.setColor(0x000000);

		if (stats != null) {
			// Rows sit on baselines at multiples of the font height, starting at h so the first
			// line's ascent stays on screen.
			g.drawString(Translation.get(146)
					+ TrafficUtils.formatDuration(stats.getTotalTime()), 5, 1 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(147)
					+ TrafficUtils.formatDuration(stats.getMovingTime()), 5, 2 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(148)
					+ TrafficUtils.formatDistance(stats.getTotalDistance()), 5, 3 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(149)
					+ TrafficUtils.formatDistance(stats.getMovingDistance()), 5, 4 * h, Graphics.BASELINE | Graphics.LEFT);
			// Multiplying before dividing keeps precision in integer math: 150 gives 5400 / 100 =
			// 54, whereas 150 / 100 * 36 would give 36.
			g.drawString(Translation.get(150)
					+ TrafficUtils.formatSpeed(stats.getAverageSpeed() * 36L / 100L), 5, 5 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(151)
					+ TrafficUtils.formatSpeed(stats.getMovingAverageSpeed() * 36L / 100L), 5, 6 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(152)
					+ TrafficUtils.formatSpeed(stats.getMaxSpeed() * 36L / 100L), 5, 7 * h, Graphics.BASELINE | Graphics.LEFT);
			// Minimum and maximum elevation are printed raw, unlike ascent and descent, which go
			// through formatElevation.
			g.drawString(Translation.get(153)
					+ stats.getMinElevation(), 5, 8 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(154)
					+ stats.getMaxElevation(), 5, 9 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(155)
					+ TrafficUtils.formatDistance(stats.getTotalAscent()), 5, 10 * h, Graphics.BASELINE | Graphics.LEFT);
			g.drawString(Translation.get(156)
					+ TrafficUtils.formatDistance(stats.getTotalDescent()), 5, 11 * h, Graphics.BASELINE | Graphics.LEFT);
		} else {
			g.drawString(Translation.get(157), 5, 1*h, Graphics.BASELINE | Graphics.LEFT);
		}
		} catch (Exception ex) {
			System.out.println("Exception during draw");
			System.out.println(ex.getMessage());
		} finally {
			// One shared timer holds a single pending one-shot repaint. Refreshing continues only as
			// long as each scheduled repaint leads to another paint.
			if (pendingRepaint != null) {
				pendingRepaint.cancel();
			}
			if (updateTimer == null) {
				updateTimer = new Timer();
			}
			RepaintTask repaint = new RepaintTask(this, this);
			pendingRepaint = repaint;
			updateTimer.schedule(repaint, refreshDelayMs);
		}
	}

	/**
	 * Stops the periodic redraw while the screen is hidden; the next paint restarts it
	 */
	protected void hideNotify() {
		super.hideNotify();
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		pendingRepaint = null;
	}

	/**
	 * Logs the time of the press in debug mode
	 */
	public final void onPointerPressed(final int x, final int y) {
		if (AppConfig.debugLogging) {
			Log.debug("Pressed at " + System.currentTimeMillis());
			Log.debug("" + System.currentTimeMillis());
		}
	}

	public final void onPointerReleased(final int x, final int y) {
	}

	public final void onPointerDragged(final int x, final int y) {
	}

	/**
	 * Goes back on the fire action or the 0 key
	 */
	protected final void onKey(final int keyCode) {
		// FIRE and the 0 key both go back, while pound and star are ignored.
		int action = getGameAction(keyCode);
		switch (action) {
            case Canvas.FIRE:
	        	super.controller.goBack();
	        	break;
	        default:
		}
		switch (keyCode) {
	        case Canvas.KEY_POUND:
	            return;
	        case Canvas.KEY_STAR:
	            return;
	        case Canvas.KEY_NUM0:
	            super.controller.goBack();
	            break;
			default:
		}
	}

}
