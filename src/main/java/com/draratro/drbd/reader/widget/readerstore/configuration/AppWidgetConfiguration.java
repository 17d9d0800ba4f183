/*
 * Supplies the widget's update timing values from the application's integer, string and boolean
 * resources. All scheduling arithmetic comes from BaseConfiguration. Each getter reads its
 * resource again on every call, with nothing cached.
 */
package com.draratro.drbd.reader.widget.readerstore.configuration;

import android.content.res.Resources;

import com.draratro.drbd.reader.widget.readerstore.R;

public class AppWidgetConfiguration extends BaseConfiguration {
	
	public final Resources resources;
	
	/**
	 * The Resources object comes from ConfigFactory, which takes it from the context passed to
	 * initialize().
	 */
	public AppWidgetConfiguration(Resources res) {
		resources = res;
	}
	
	@Override
	public int getFirstUpdateIntervalSecs() {
		return resources.getInteger(R.integer.first_update_interval_secs);
	}

	@Override
	public int getMaxUpdateRetryCount() {
		return resources.getInteger(R.integer.max_retry_count);
	}

	@Override
	public int getPreferredUpdateRandomSlotInterval() {
		return resources.getInteger(R.integer.preferred_update_random_slot_interval);
	}

	@Override
	public int getPreferredUpdateStartValue() {
		return resources.getInteger(R.integer.preferred_update_start_unit);
	}

	@Override
	public String getUpdateCycleUnit() {
		return resources.getString(R.string.update_cycle_unit);
	}

	@Override
	public int getUpdateCycleValue() {
		return resources.getInteger(R.integer.update_cycle);
	}

	@Override
	public int getUpdateRetryInterval() {
		return resources.getInteger(R.integer.retry_interval);
	}

	@Override
	public boolean isWakeupDevice() {
		return resources.getBoolean(R.bool.widget_wakeup_device);
	}

}
