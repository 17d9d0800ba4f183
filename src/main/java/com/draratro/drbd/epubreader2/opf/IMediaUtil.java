/*
 * Resolves partial paths and parses spine content.
 */
package com.draratro.drbd.epubreader2.opf;

import java.io.IOException;

interface IMediaUtil {

	public String makeCanonicalPartialPath(String basePath, String partialPath) throws IOException;

	public void parse(ISpine spine);

}
