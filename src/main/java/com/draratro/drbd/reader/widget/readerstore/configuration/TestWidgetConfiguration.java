/*
 * Reads timing values from a config file on disk through TestConfigurationParser and serves them
 * through the BaseConfiguration getters. It is used in place of the resource-based configuration
 * when FileUtils reports that file exists. Parsed values live in a static holder, so every
 * instance and every load() share one snapshot.
 */
package com.draratro.drbd.reader.widget.readerstore.configuration;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.parsers.TestConfigurationParser;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TestWidgetConfiguration extends BaseConfiguration {
	
	/**
	 * This field is replaced by each load(), which affects all existing instances at once.
	 */
	public static ConfigXmlValues values;
	
	public TestWidgetConfiguration() {
		super();
		load();
	}
	
	public static boolean enabled() {
		String testConfigPath = FileUtils.getWidgetConfigFilePath();
		return FileUtils.fileExists(testConfigPath);
	}
	
	/**
	 * The file path is resolved again on every call, so edits to the file take effect on the next
	 * load.
	 */
	public static void load() {
		try {
			String testConfigPath = FileUtils.getWidgetConfigFilePath();
			Log.d("TestWidgetConfiguration", "Load Test Configuration from: " + testConfigPath);
			
			InputStream configStream = new FileInputStream(new File(testConfigPath));
			values = TestConfigurationParser.parseConfig(configStream);
		} catch (IOException e) {
			Log.e("TestWidgetConfiguration", "Caught Exception : " + e.toString(), e);
		}
	}	
	
	public static class ConfigXmlValues {
		public int firstUpdateIntervalSecs;
		public int maxUpdateRetryCount;
		public String updateCycleUnit;
		public int updateCycleValue;
		public int updateRetryInterval;
		public boolean wakeupDevice;
		public int preferredUpdateRandomSlotInterval;
		public int preferredUpdateStartValue;
	}
	
	@Override
	public int getFirstUpdateIntervalSecs() {
		return values.firstUpdateIntervalSecs;
	}

	@Override
	public int getMaxUpdateRetryCount() {
		return values.maxUpdateRetryCount;
	}

	@Override
	public String getUpdateCycleUnit() {
		return values.updateCycleUnit;
	}

	@Override
	public int getUpdateCycleValue() {
		return values.updateCycleValue;
	}

	@Override
	public int getUpdateRetryInterval() {
		return values.updateRetryInterval;
	}

	@Override
	public boolean isWakeupDevice() {
		return values.wakeupDevice;
	}

	@Override
	public int getPreferredUpdateRandomSlotInterval() {
		return values.preferredUpdateRandomSlotInterval;
	}

	@Override
	public int getPreferredUpdateStartValue() {
		return values.preferredUpdateStartValue;
	}
	
}
