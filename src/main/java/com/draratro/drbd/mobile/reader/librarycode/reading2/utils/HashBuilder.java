/*
 * Builds a hash step by step: each append multiplies the running value by the multiplier and then
 * adds the appended value's own hash, so the order of appends changes the result. Every append
 * returns this so calls can be chained, and toHash and hashCode both return the current running
 * value. All arithmetic is plain int, so large results wrap around silently.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import java.util.Arrays;

public class HashBuilder {

	public int hash;

	public final int multiplier;

	public HashBuilder() {
		this.hash = 0;
		// With the defaults, append(2).append(3) gives (0 * 181 + 2) * 181 + 3 = 365.
		this.multiplier = 181;
	}

	public HashBuilder(int initial, int multiplier) {
		this.hash = initial;
		this.multiplier = multiplier;
	}

	public HashBuilder append(Object value) {
		// A null object still costs one multiply step but adds 0, because it goes through
		// append(int).
		append(value != null ? value.hashCode() : 0);
		return this;
	}

	public HashBuilder append(int value) {
		this.hash *= multiplier;
		hash += value;
		return this;
	}

	public HashBuilder append(long value) {
		this.hash *= multiplier;
		// XOR with the value shifted right by 32 folds the high half into the low half before the
		// cast keeps the low 32 bits.
		hash += (int) (value ^ (value >> 32));
		return this;
	}

	public HashBuilder append(float value) {
		// Hashes the raw bit pattern, so 0.0f and -0.0f give different contributions.
		return append(Float.floatToIntBits(value));
	}

	public HashBuilder append(double value) {
		return append(Double.doubleToLongBits(value));
	}

	public HashBuilder append(boolean value) {
		return append(value ? 1 : 0);
	}

	public HashBuilder append(short value) {
		this.hash *= multiplier;
		hash += value;
		return this;
	}

	public HashBuilder append(byte value) {
		this.hash *= multiplier;
		hash += value;
		return this;
	}

	public HashBuilder append(char value) {
		this.hash *= multiplier;
		hash += value;
		return this;
	}

	/**
	 * A null array does only the multiply step, while an empty array leaves hash untouched, so
	 * null and empty give different results; each element of a non-null array is a separate step.
	 */
	public HashBuilder append(Object[] array) {
		if (array == null) {
			this.hash *= multiplier;
		} else {
			for (Object objHash : array) {
				append(objHash);
			}
		}
		return this;
	}

	public HashBuilder append(String[] array) {
		if (array == null) {
			this.hash *= multiplier;
		} else {
			for (String objHash : array) {
				append(objHash);
			}
		}
		return this;
	}

	/**
	 * Primitive arrays count as a single step whose added value comes from Arrays.hashCode, which
	 * gives 0 for null.
	 */
	public HashBuilder append(byte[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(char[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(float[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(int[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(long[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(short[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(boolean[] array) {
		this.hash *= multiplier;
		hash += Arrays.hashCode(array);
		return this;
	}

	public HashBuilder append(String value) {
		this.hash *= multiplier;
		hash += (value != null ? value.hashCode() : 0);
		return this;
	}

	public int toHash() {
		return hash;
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
