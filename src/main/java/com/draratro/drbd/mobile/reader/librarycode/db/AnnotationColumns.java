/*
 * Inherits the BaseColumns _ID constant, used as the annotations table row key.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.provider.BaseColumns;

public class AnnotationColumns implements BaseColumns
{


}
