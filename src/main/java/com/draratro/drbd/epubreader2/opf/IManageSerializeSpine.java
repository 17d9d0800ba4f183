/*
 * Saves and loads a serialized spine string under a key.
 */
package com.draratro.drbd.epubreader2.opf;

public interface IManageSerializeSpine {

	void saveSerializedSpine(String key, String spineStr);
	String loadSerializedSpine(String key);

}
