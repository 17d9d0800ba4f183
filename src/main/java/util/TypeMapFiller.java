package util;

import java.util.HashMap;

/**
 * Puts two type-name to id pairs into a lookup table.
 */
public final class TypeMapFiller {
	private TypeMapFiller() {
	}

	/**
	 * If both type names are equal, the table ends up holding secondId.
	 */
	public static void putPairs(int firstId, HashMap<String, Integer> table, String firstType, int secondId, String secondType) {
		table.put(firstType, firstId);
		table.put(secondType, secondId);
	}
}
