/*
 * Marker subtype of ISpreadPage that adds no methods.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

interface ISpreadCenter extends ISpreadPage {
}
