package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.opf.ISpineList;

/**
 * Package-private interface that extends ISpineList and adds no members.
 */
interface ISv2SpineList extends ISpineList {
}
