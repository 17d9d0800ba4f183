/*
 * Map of media keyed by string that can also look up an entry by package path.
 */
package com.draratro.drbd.epubreader2.opf;

import java.util.Map;

public interface IMediaTable extends Map<String, IMedia> {

	public abstract IMedia find(String path);

}
