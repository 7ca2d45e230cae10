/*
 * Process-wide string map reached through static methods. The map is created on the first put and
 * dropped by clearStorage, so getStorage returns null before any put or after a clear.
 */
package com.elsavia.moduel.h5;

import java.util.HashMap;

public class H5Storage {

	public static HashMap<String, String> storage;

	public static void putStorage(String key, String value) {
		if (storage == null)
			storage = new HashMap<String, String>();
		storage.put(key, value);
	}

	public static String getStorage(String key) {
		return storage == null ? null : storage.get(key);
	}

	public static void clearStorage() {
		if (storage != null) {
			storage.clear();
			storage = null;
		}
	}
}
