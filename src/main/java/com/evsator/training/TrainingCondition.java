package com.evsator.training;

/**
 * A condition of a training action: the value of field (see TrainingSchedule.evaluateField) must
 * lie strictly between rangeMin and rangeMax. An open end of the range stays unbounded.
 */
public final class TrainingCondition {
	short field = (short) -1;
	int rangeMin = Integer.MIN_VALUE;
	int rangeMax = Integer.MAX_VALUE;
	TrainingSchedule schedule;

	public TrainingCondition(TrainingSchedule schedule) {
		this.schedule = schedule;
	}
}
