/*
 * A parsed CFI that exposes its numeric steps and an ordering.
 */
package com.draratro.drbd.epubreader2.opf;

public interface ICfi {

	int getStep(int num);

	int stepCounts();

	int compareTo(ICfi icfi);

	String toString();

}
