package com.calrodor.core.system;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of a 'usage monitor', which keeps track of the current
 * and maximum number of concurrent users. The maximum is reset once a
 * day.
 */
@SuppressWarnings("serial")
public class UsageMonitor extends TimerTask implements Serializable {

	private static final long serialVersionUID = 5777588715777169744L;
	/**
	 * volatile lets the unsynchronized getters see the latest values. Updates are synchronized
	 * because ++ and -- are not atomic.
	 */
	private volatile int currentUsers;
	private volatile int maxUsers;
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which fits in int before widening to long.
	 */
	private static final long DAY_MILLIS = 1000*60*60*24;

    /**
     * One shot constructor, which immediately begins
     * active monitoring.
     */
	public UsageMonitor() {
		super();
		// Each instance starts its own daemon Timer thread, so it does not block JVM exit.
		Timer timer = new Timer(true); // execute this timer as a daemon.
		// At a fixed rate, executions missed while delayed run back to back to catch up.
		timer.scheduleAtFixedRate(this, UsageMonitor.nextResetDate(), DAY_MILLIS);
	}

	public int getCurrentUsers() {
		return currentUsers;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	/**
	 * Increments the current users
	 */
	public synchronized void incrementUsers() {
		currentUsers ++;
		if (currentUsers > maxUsers)
			maxUsers = currentUsers;
	}

	/**
	 * Decrements the current users
	 */
	public synchronized void decrementUsers() {
		currentUsers --;
		// Clamped so a destroy without a matching create cannot go negative. maxUsers is left
		// unchanged.
		if (currentUsers < 0)
			currentUsers = 0;
	}

	/**
	 * Resets the maximum users counter
	 */
	public synchronized void resetMaxUsers() {
		// Reset to the current count, not zero, so maxUsers never falls below currentUsers.
		maxUsers = currentUsers;
	}

	@Override
	public void run() {
		// called when our timer goes off.
		resetMaxUsers();
	}
	
	/**
	 * Uses the default time zone. A call at 23:30 or at 02:00 on the 5th both give 04:00 on the
	 * 6th, so the first reset can be up to about 28 hours away.
	 */
	private static Date nextResetDate()
	{
		// pick the next day at 04:00.
		Calendar tomorrow = new GregorianCalendar();
		tomorrow.add(Calendar.DATE, 1);
		return new GregorianCalendar(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DATE),
                4,
                0).getTime();
	}

	/**
	 * Returns this object in XML structure
	 * @return this object in XML representation
	 */
	public synchronized String toXml() {
		return "<user-count>" + Integer.toString(currentUsers) + "</user-count>" + 
		"<max-users>" + Integer.toString(maxUsers) + "</max-users>";
	}
}
