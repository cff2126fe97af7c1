package com.evsator.training;

import java.util.Hashtable;

/**
 * One action of a training block: actionExec (commands split by ';') runs when every condition
 * holds. frequency is the check interval and repeatDelay the pause after a run, both in seconds.
 */
public final class TrainingAction {
	int frequency = 0;
	int repeatDelay = 0;
	String actionExec = "";
	Hashtable conditions = new Hashtable();
	int conditionCount = 0;
	long lastCheckTime = 0;
	long lastRunTime = 0;

	public TrainingAction(TrainingSchedule schedule) {
	}
}
