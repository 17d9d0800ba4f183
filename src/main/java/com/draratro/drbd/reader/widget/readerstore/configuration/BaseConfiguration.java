/*
 * Turns the abstract timing values (cycle length, its unit, retry interval, preferred start and
 * random slot) into millisecond durations and absolute alarm times. Subclasses only supply the raw
 * values. The unit string "h", "m" or "s" is shared by the cycle, the retry interval and the
 * random slot. Computing the first preferred update calls getPreferredUpdateStartTimeMillis, then
 * adds a random offset inside the preferred slot.
 */
package com.draratro.drbd.reader.widget.readerstore.configuration;

import android.app.AlarmManager;

import com.draratro.drbd.java.util.logging.Log;

import java.util.GregorianCalendar;
import java.util.Random;

public abstract class BaseConfiguration {
	
	public abstract int getFirstUpdateIntervalSecs();
	
	public abstract int getMaxUpdateRetryCount();
	
	public abstract int getPreferredUpdateRandomSlotInterval();
	
	public abstract int getPreferredUpdateStartValue();
	
	public abstract String getUpdateCycleUnit();
	
	public abstract int getUpdateCycleValue();
	
	public abstract int getUpdateRetryInterval();
	
	public abstract boolean isWakeupDevice();
	
	
	/**
	 * Unit matching ignores case. An unknown unit is logged and yields 0, for example 5 with "d"
	 * gives 0, while 5 with "m" gives 300000.
	 */
	private static int calculateMillis(int interval, String unit) {
		int intervalMillis = 0;
		if("h".equalsIgnoreCase(unit)) {
			intervalMillis = interval * 3600000;
		} else if("m".equalsIgnoreCase(unit)) {
			intervalMillis = interval * 60000;
		} else if("s".equalsIgnoreCase(unit)) {
			intervalMillis = interval * 1000;
		} else {
			Log.e("BaseConfiguration", "Unknown interval unit: " + unit);
		}
		return intervalMillis;
	}
	
	private int getRandomIntermediateSlot(int updateCycleMillis) {
		Random rand = new Random();
		// nextInt returns a value in [0, updateCycleMillis), and the loop redraws until the value
		// reaches at least 30000.
		int intermediateSlotTimeMillis = rand.nextInt(updateCycleMillis);
		// at least 30 seconds into the slot
		while(intermediateSlotTimeMillis == 0 || intermediateSlotTimeMillis < 30000) {
			intermediateSlotTimeMillis = rand.nextInt(updateCycleMillis);
		}
		return intermediateSlotTimeMillis;
	}
	
	/**
	 * The retry interval is read in the update cycle's unit, so 5 with unit "m" gives 300000.
	 */
	public long getMinRetryIntervalMillis() {
		return calculateMillis(getUpdateRetryInterval(), getUpdateCycleUnit());
	}
	
	/**
	 * With a slot of 60 in unit "m", this gives 3600000 − 2 = 3599998.
	 */
	public int getPreferredUpdateSlotIntervalMillis() {
		int slot = getPreferredUpdateRandomSlotInterval();
		String unit = getUpdateCycleUnit();
		return calculateMillis(slot, unit)-2;
	}
	
	public long getPreferredUpdateStartTimeMillis() {
		// Calculate preferred start-time for the first update
		long startTime = 0;
		
		int pref = getPreferredUpdateStartValue();
		GregorianCalendar current = new GregorianCalendar();
		String updateCycleUnit = getUpdateCycleUnit();
		
		// Unlike calculateMillis, the comparison here is case-sensitive, so "H" falls into the
		// else branch and returns the current time.
		if("h".equals(updateCycleUnit)) {
			startTime = calculate_hour_pattern(pref, current);
		}
		else if("m".equals(updateCycleUnit)) {
			startTime = calculate_minute_pattern(pref, current);
		}
		else {
			Log.e("BaseConfiguration", "Unsupported unit in this context: " + updateCycleUnit);
			startTime = current.getTimeInMillis();
		}
		return startTime;
	}
	
	public long getUpdateCycleMillis() {
		int updateCycle = getUpdateCycleValue();
		String updateCycleUnit = getUpdateCycleUnit();
		
		return calculateMillis(updateCycle, updateCycleUnit);
	}
	
	public long getWidgetRefreshIntervalMillis() {
		long refreshIntervalMillis = 0;
		
		int updateCycle = getUpdateCycleValue();
		String updateCycleUnit = getUpdateCycleUnit();
		// Common cycle lengths map onto AlarmManager interval constants. Other values are
		// multiplied out, for example 45 minutes gives 2700000. An unknown unit gives 0.
		if("m".equalsIgnoreCase(updateCycleUnit)) {
			if(updateCycle == 15) {
				refreshIntervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
			} else if(updateCycle == 30) {
				refreshIntervalMillis = AlarmManager.INTERVAL_HALF_HOUR;
			} else if(updateCycle == 60) {
				refreshIntervalMillis = AlarmManager.INTERVAL_HOUR;
			} else if(updateCycle == 720) {
				refreshIntervalMillis = AlarmManager.INTERVAL_HALF_DAY;
			} else if(updateCycle == 1440) {
				refreshIntervalMillis = AlarmManager.INTERVAL_DAY;
			} else {
				refreshIntervalMillis = updateCycle * 60000;
			}
		} else if("h".equalsIgnoreCase(updateCycleUnit)) {
			if(updateCycle == 1) {
				refreshIntervalMillis = AlarmManager.INTERVAL_HOUR;
			} else if(updateCycle == 12) {
				refreshIntervalMillis = AlarmManager.INTERVAL_HALF_DAY;
			} else if(updateCycle == 24) {
				refreshIntervalMillis = AlarmManager.INTERVAL_DAY;
			} else {
				refreshIntervalMillis = updateCycle * 3600000;
			}
		} else if("s".equalsIgnoreCase(updateCycleUnit)) {
			refreshIntervalMillis = updateCycle * 1000;
		} else {
			// unsupported unit
			refreshIntervalMillis = 0;
		}
		
		return refreshIntervalMillis;
	}
	
	/**
	 * Targets pref:01:00.000 today, or tomorrow once the current hour has reached pref. For
	 * example, pref 3 at 10:20 gives tomorrow 03:01:00, and pref 14 at 10:20 gives today 14:01:00.
	 */
	private long calculate_hour_pattern(int pref, GregorianCalendar current) {
		long startTime = 0;
		boolean isTomorrow = false;
		
		int hour = current.get(GregorianCalendar.HOUR_OF_DAY);
		if(hour >= pref || hour < 0) {
			// should be updated tomorrow
			isTomorrow = true;
		}
		
		current.set(GregorianCalendar.HOUR_OF_DAY, pref);
		current.set(GregorianCalendar.MINUTE, 1);
		current.set(GregorianCalendar.SECOND, 0);
		current.set(GregorianCalendar.MILLISECOND, 0);
		
		if(isTomorrow) {
			current.add(GregorianCalendar.DAY_OF_MONTH, 1);
		} 
		
		startTime = current.getTimeInMillis();
		return startTime;
	}
	
	/**
	 * Finds the next minute of the form cycle × k + pref whose offset has not yet passed. With
	 * cycle 15 and pref 5: at 12:22 the remainder is 7, so k becomes 2 and the time is 12:35:01.
	 * At 12:47 the remainder is 2, so k stays 3 and the time is 12:50:01. At 12:58 the minute
	 * becomes 65, which the lenient calendar rolls over to 13:05:01.
	 */
	private long calculate_minute_pattern(int pref, GregorianCalendar current) {
		int minutes = current.get(GregorianCalendar.MINUTE);
		int updateCycle = getUpdateCycleValue();

		int quoM = minutes / updateCycle;
		int modM = minutes % updateCycle;
		if(modM >= pref){
			minutes = quoM + 1;
		}
		else{
			minutes = quoM;
		}

		current.set(GregorianCalendar.MINUTE, updateCycle * minutes + pref);
		current.set(GregorianCalendar.SECOND, 1);
		current.set(GregorianCalendar.MILLISECOND, 0);

		return current.getTimeInMillis();
	}
	
	/**
	 * The result lies between start + 30 s and start + slot. For example, a 3599998 ms slot
	 * spreads updates across almost an hour after the preferred start.
	 */
	public long generateNextPreferredUpdateTime() {
		long comingPeriod = getPreferredUpdateSlotIntervalMillis();
		long nextPreferredTime = getPreferredUpdateStartTimeMillis() + getRandomIntermediateSlot((int) comingPeriod);
		return nextPreferredTime;
	}
}
