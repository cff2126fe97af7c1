/*
 * Runs one route calculation on its own thread and publishes the result through a small state
 * machine. A caller stores the request with start3, sets the state to ready and runs the task. run
 * calls PolylineNode.calculate and keeps the result in route. It then ends in ready_recalc, or in
 * error when no route came back, and asks the listener to draw and the controller to stop
 * tracking. On a first out-of-memory error it clears PolylineNode data and hands the same request
 * to a fresh task, which replaces the singleton and retries once on a new thread.
 */
package com.evsator.guidance;

import com.evsator.map.NavApp;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

public final class RouteTask implements Runnable {
	public static final int init = 0;
	public static final int ready = 1;
	public static final int ready_recalc = 2;

	public static final int error = 4;
	private int state = init;

	public synchronized void setState(int i) {
		state = i;
	}

	public synchronized int getState() {
		return state;
	}

	/*
	 * get progress in percent of routing
	 */
	public synchronized int getProgress() {
		// Progress is how far the best remaining estimate has shrunk from the starting one: with
		// startHeuristic 2000 and minManhattan 500 the result is 100 - 50000/2000 = 75; it is zero
		// before a search has started.
		if (PolylineNode.startHeuristic == 0 || PolylineNode.minManhattan == Integer.MAX_VALUE) {
			return 0;
		}
		return 100 - (100 * PolylineNode.minManhattan) / PolylineNode.startHeuristic;
	}

	/*
	 * compare and set the state - sem for a state machine
	 */
	public synchronized boolean compareAndSetState(int a, int b) {
		if (state == a) {
			state = b;
			return true;
		}
		return false;
	}

	// our singleton instance
	private static RouteTask instance = null;

	public static synchronized RouteTask getInstance() {
		if (instance == null)
			instance = new RouteTask();

		return instance;
	}

	private static synchronized void setInstance(RouteTask t) {
		instance = t;
	}

	private int options;

	private long origin;
	private long destination;
	public PolylineNode route = null;

	private NavApp listener;
	/**
	 * Static, so every task, including a retry task, drives the same controller.
	 */
	public static AppController guidance = null;
	private int retries = 0;

	// sets up the task with the given request and listener
	public final void start3(AppController guidance, NavApp listener, long origin, long destination, int options) {
		RouteTask.guidance = guidance;
		this.listener = listener;
		this.origin = origin;
		this.destination = destination;
		this.options = options;
		this.retries = 0;
	}

	public final void run() {
		boolean r = false;
		AppConfig.errorCount++;
		// Only a task put into ready beforehand does any work; in any other state run returns at
		// once.
		if (getState() != ready)
			return;
		setState(ready);

		System.gc();
		Runtime run = Runtime.getRuntime();
		if (run.freeMemory() < 350000 || retries > 0) {
			System.out.println("Flushing memory");
			guidance.startTracking();
			System.gc();
			System.gc();
		}

		try {
			System.out.println(" " + origin + " " + destination + " " + options);
			route = null;
			route = PolylineNode.calculate(origin, destination, options);
		} catch (java.lang.OutOfMemoryError o) {
			o.printStackTrace();
			System.out.println("We got an out of memory in route calculation, restarting full flush");
			if (retries == 0) {
				AppConfig.retryCount++;
				PolylineNode.clearAll();
				r = true;

				RouteTask v = new RouteTask();
				v.start3(guidance, listener, origin, destination, options);
				v.retries = 1;
				v.setState(ready);
				// From here getInstance returns the retry task, and because r is set the finally
				// block below returns without touching state or listeners.
				setInstance(v);

				(new Thread(v)).start();
				return;
			} else {
				guidance.recalcStatus = 1;
				// the retry failed as well: flag it and clear the calculation
				PolylineNode.clearAll();
				AppConfig.idleTicks++;
			}
		} catch (Exception k) {
			setState(error);
			System.out.println("Exception in route calculation");
			k.printStackTrace();
			System.out.println(k.toString());
			System.out.println(" " + this.origin + " " + destination + " " + options);
			guidance.recalcStatus = 9;
		} finally {
			// nothing to finish here if a new worker thread took over
			if (r)
				return;
			if (route == null)
				setState(error);
			else
				setState(ready_recalc);

			System.gc();

			listener.startDrawThread();
			guidance.stopTracking();
		}
	}
}
