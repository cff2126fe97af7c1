/*
 * Loads a training schedule from XML and drives it. As the parser's handler it builds blocks, each
 * block's actions and each action's conditions from nested tags, keyed by block id or by insertion
 * order. loadSchedule then records the schedule's start time and distance, starts block 0 and
 * makes this the static current schedule. tick runs the current block's actions. Conditions
 * compare against the live values evaluateField supplies, and actions can change blockIndex or
 * clear the current schedule.
 */
package com.evsator.training;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.GpsStatus;

import java.io.InputStream;
import java.util.Hashtable;

public final class TrainingSchedule implements com.xml.parser.XmlHandler {
	/**
	 * Schedule run by tick; null until one loads and after an end command.
	 */
	private static TrainingSchedule current = null;
	/**
	 * A hashtable of workout blocks
	 */
	private Hashtable blocks = new Hashtable();
	private long scheduleStartTime = 0;
	private long trackStartDistance = 0;
	/**
	 * Key of the running block in blocks; block- commands in TrainingBlock change it.
	 */
	int blockIndex = 0;
	/**
	 * Elements under construction while parsing; each is set on its open tag and cleared once
	 * stored on its close tag.
	 */
	private TrainingBlock currentBlock = null;
	private TrainingAction currentAction = null;
	private TrainingCondition currentCondition = null;

	/**
	 * Codes match the names mapped in onText: 0 block seconds, 1 schedule seconds, 2 and 3
	 * distance since block or schedule start, 4 current speed, 5 block average speed, 6 heart
	 * rate. Every code gives -1 while no trace is recording, as does an unknown code.
	 */
	final long evaluateField(short field, TrainingBlock block) {
		AppController app;
		GpsStatus trace;
		if ((trace = (app = AppController.instance).traceSet) == null) {
			return -1;
		} else {
			switch (field) {
				case 0: {
					return (System.currentTimeMillis() - block.blockStartTime) / 1000;
				}

				case 1: {
					return (System.currentTimeMillis() - scheduleStartTime)
							/ 1000;
				}

				case 2: {
					return trace.getTotalDistance() - block.startDistance;
				}

				case 3: {
					return trace.getTotalDistance() - trackStartDistance;
				}

				case 4: {
					// Scales the fix speed by 3600 in fixed point, then takes the whole-number
					// part.
					return lib.fixedpoint.math.NumberFormat.toLong(lib.fixedpoint.math.NumberFormat
							.multiply(app.getCurrentFix().getSpeed(), lib.fixedpoint.math.NumberFormat.toFixed(3600L)));
				}

				case 5: {
					// Example: 500 over 120 s gives 3600*500/120 = 15000. The first second of a
					// block counts as one.
					return 3600 * (trace.getTotalDistance() - block.startDistance) / Math.max(1L, (System
							.currentTimeMillis() - block.blockStartTime) / 1000);
				}

				case 6: {
					return AppController.heartRate;
				}

				default: {
					return -1;
				}
			}
		}
	}

	/**
	 * Returns null when no block is stored under blockIndex.
	 */
	public final TrainingBlock getCurrentBlock() {
		TrainingBlock block;
		return (block = (TrainingBlock) blocks.get(new Integer(
				this.blockIndex))) != null ? block : null;
	}

	/**
	 * If no block has id 0, markTrackStart is called on null and throws. The exception is caught
	 * and logged, so the schedule never becomes current, just as after a parse failure.
	 */
	public final synchronized void loadSchedule(String path) {
		AppController app = AppController.instance;
		InputStream stream = TrafficUtils.openStream(path);
		com.xml.parser.XmlParser parser = new com.xml.parser.XmlParser();

		try {
			parser.parse(stream, this, 1024);
			this.scheduleStartTime = System.currentTimeMillis();
			if (app.traceSet != null) {
				if (AppConfig.debugLogging) {
					Log.debug("Need to have track recording on for training schedules !");
				}

				this.trackStartDistance = app.traceSet.getTotalDistance();
				app.traceSet.resetBits();
			}

			this.blockIndex = 0;
			this.getCurrentBlock().markTrackStart();
			current = this;
		} catch (Exception e) {
			if (AppConfig.debugLogging) {
				Log.debug("Exception parsing sports file : " + e.getMessage());
			}
		}

		// Closed whether parsing succeeded or not; errors on close are ignored.
		try {
			stream.close();
		} catch (Exception unused) {
			;
		}

	}

	/**
	 * Clears the static current schedule, whichever instance is running.
	 */
	public final synchronized void clearCurrent() {
		current = null;
	}

	public static synchronized void tick() {
		if (current == null) {
			return;
		} else {
			current.runCurrentBlock();
		}
	}

	/**
	 * Nothing runs while no trace is recording. After block-N with an unknown N, every tick logs
	 * and returns.
	 */
	private synchronized void runCurrentBlock() {
		AppController app;
		if ((app = AppController.instance).traceSet == null) {
			return;
		} else {
			TrainingBlock block;
			if ((block = (TrainingBlock) this.blocks
					.get(new Integer(this.blockIndex))) == null) {
				if (AppConfig.debugLogging) {
					Log.debug("Could not retrieve current training block !");
				}

				return;
			} else {
				block.processActions(this);
			}
		}
	}

	public final void onText(String name, String value) {
		String s;
		if ((s = name).equalsIgnoreCase("name")) {
			;
		}

		if (name.equalsIgnoreCase("description")) {
			;
		}

		// Sets the key the open block is stored under when it closes.
		if (name.equalsIgnoreCase("id") && this.currentBlock != null) {
			this.currentBlock.blockId = (short) Integer.parseInt(value);
		}

		if (this.currentAction != null) {
			if (name.equalsIgnoreCase("frequency")) {
				this.currentAction.frequency = Integer.parseInt(value);
			}

			if (name.equalsIgnoreCase("repeatdelay")) {
				this.currentAction.repeatDelay = Integer.parseInt(value);
			}

			if (name.equalsIgnoreCase("actionexec")) {
				this.currentAction.actionExec = value;
			}
		}

		if (this.currentCondition != null) {
			if (name.equalsIgnoreCase("field")) {
				TrainingCondition condition = this.currentCondition;
				String text = value;
				// Unknown names map to -1, which evaluateField answers with -1.
				condition.field = value
						.equalsIgnoreCase("blocktime") ? (short) 0
								: text.equalsIgnoreCase("tracktime")
										? (short) 1
										: text
												.equalsIgnoreCase("blockdistance")
														? (short) 2
														: text
																.equalsIgnoreCase(
																		"trackdistance")
																				? (short) 3
																				: text
																						.equalsIgnoreCase(
																								"speed")
																										? (short) 4
																										: text
																												.equalsIgnoreCase(
																														"blockspeed")
																														? (short) 5
																														: text
																																.equalsIgnoreCase(
																																		"hr")
																																		? (short) 6
																																		: (short) -1;
			}

			// Examples: 60-120 sets min 60 and max 120; -120 sets only max; 60- sets only min; 90,
			// with no dash, sets only max to 90; an empty value sets neither. A non-numeric part
			// throws NumberFormatException.
			if (name.equalsIgnoreCase("range")) {
				int indexOf;
				if ((indexOf = value.indexOf("-")) > 0) {
					this.currentCondition.rangeMin = Integer.parseInt(value
							.substring(0, indexOf));
				}

				if (indexOf < value.length() - 1) {
					this.currentCondition.rangeMax = Integer.parseInt(value
							.substring(indexOf + 1));
				}
			}
		}

	}

	public final void onOpenTag(String name) {
		if (name.equalsIgnoreCase("block")) {
			this.currentBlock = new TrainingBlock(this);
		}

		if (name.equalsIgnoreCase("action")) {
			this.currentAction = new TrainingAction(this);
		}

		if (name.equalsIgnoreCase("condition")) {
			this.currentCondition = new TrainingCondition(this);
		}

	}

	public final void onCloseTag(String name) {
		// A block with a repeated id replaces the earlier one; actions and conditions are keyed by
		// counters, so every one is kept. An action or condition closed outside an open block is
		// dropped.
		if (name.equalsIgnoreCase("block") && this.currentBlock != null) {
			this.blocks.put(new Integer(this.currentBlock.blockId),
					this.currentBlock);
			this.currentBlock = null;
		}

		if (name.equalsIgnoreCase("action") && this.currentAction != null
				&& this.currentBlock != null) {
			this.currentBlock.actions.put(
					new Integer(this.currentBlock.actionCount),
					this.currentAction);
			++this.currentBlock.actionCount;
			this.currentAction = null;
		}

		if (name.equalsIgnoreCase("condition")
				&& this.currentCondition != null && this.currentAction != null
				&& this.currentBlock != null) {
			this.currentAction.conditions.put(
					new Integer(this.currentAction.conditionCount),
					this.currentCondition);
			++this.currentAction.conditionCount;
			this.currentCondition = null;
		}

	}

	/**
	 * Text and attribute callbacks are ignored; schedule data is taken only from onText.
	 */
	public final void appendChar(char ch) {
	}

	public final void onStartElementAttrs(String element, String attribute, String value) {
	}
}
