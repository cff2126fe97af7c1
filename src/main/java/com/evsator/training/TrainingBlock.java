/*
 * Holds one workout block's actions together with the time and distance at which the block
 * started. processActions checks each action's timers and conditions against live values from
 * TrainingSchedule.evaluateField. It then runs the semicolon-separated commands of each action
 * that passes; these can switch to another block, play a voice file or end the schedule.
 */
package com.evsator.training;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.VoicePrompt;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TrainingBlock {
	/**
	 * A hashtable of actions that should be processed during this block
	 */
	Hashtable actions = new Hashtable();
	/**
	 * Key under which TrainingSchedule stores this block; -1 when the file gives no id.
	 */
	short blockId = (short) -1;
	/**
	 * blockStartTime and startDistance are set by markTrackStart and are the base for
	 * evaluateField fields 0, 2 and 5.
	 */
	long blockStartTime = 0;
	long startDistance = 0;
	/**
	 * Next key for an added action; TrainingSchedule.onCloseTag counts it up.
	 */
	int actionCount = 0;

	public final void processActions(TrainingSchedule schedule) {
		Enumeration actionsEnum = this.actions.elements();

		while (actionsEnum.hasMoreElements()) {
			TrainingAction action = (TrainingAction) actionsEnum.nextElement();
			boolean shouldRun = false;

			// The for loop runs once and acts as a block left by break. An action is skipped if it
			// was checked less than frequency seconds ago or ran less than repeatDelay seconds
			// ago; with repeatDelay 0 it runs at most once.
			for (;;) {
				if (action.lastCheckTime > 0 && action.lastCheckTime
						+ action.frequency * 1000 > System.currentTimeMillis()) {

					break;
				}

				if (action.repeatDelay > 0
						&& action.lastRunTime
								+ action.repeatDelay * 1000 > System
										.currentTimeMillis()) {

					break;
				}

				if (action.repeatDelay > 0 || action.lastRunTime <= 0) {
					action.lastCheckTime = System.currentTimeMillis();
					Enumeration conEnum = action.conditions.elements();
					TrainingCondition condition;
					long value;

					// the action runs only if every condition lies inside its range
					do {
						// Bounds are exclusive: with range 60-120, a value of 90 passes but 60
						// fails. An action with no conditions always passes.
						if (!conEnum.hasMoreElements()) {
							shouldRun = true;
							break;
						}

						condition = (TrainingCondition) conEnum.nextElement();
					} while ((value = condition.schedule.evaluateField(
							condition.field, this)) > condition.rangeMin && value < condition.rangeMax);

					break;
				}

				break;
			}

			if (shouldRun) {
				action.lastRunTime = System.currentTimeMillis();
				String[] commands;
				if ((commands = TrafficUtils.split(action.actionExec, ";")) != null) {
					for (int i1 = 0; i1 < commands.length; ++i1) {
						String command = commands[i1];
						System.out.println("Executing " + command);
						// Later commands, and the remaining actions of this block, still run after
						// a block switch. A non-numeric suffix throws NumberFormatException out of
						// processActions.
						if (command.startsWith("block-")) {
							schedule.blockIndex = Integer
									.parseInt(command.substring(6));
							TrainingBlock block;
							if ((block = schedule.getCurrentBlock()) != null) {
								block.markTrackStart();
							}
						}

						if (command.startsWith("playgen-")) {
							String fileName = command.substring(8);
							VoicePrompt
									.playPromptFile(AppConfig.logRoot
											+ "TrainingVoice/"
											+ fileName
											+ ".wav");
						}

						if (command.startsWith("end")) {
							schedule.clearCurrent();
						}
					}
				}
			}
		}
	}

	public final void markTrackStart() {
		this.blockStartTime = System.currentTimeMillis();
		AppController app;
		if ((app = AppController.instance).traceSet != null) {
			this.startDistance = app.traceSet.getTotalDistance();
			app.traceSet.resetBits();
		}
	}

	/**
	 * The schedule argument is not kept.
	 */
	public TrainingBlock(TrainingSchedule schedule) {
	}
}
