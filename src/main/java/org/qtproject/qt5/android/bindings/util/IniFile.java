/*
 * Parses an INI file once into a map from section names to key-value maps, which getString then
 * reads. Section names and keys are trimmed, a later section or key with the same name replaces
 * the earlier one, and lines before the first header are ignored.
 */
package org.qtproject.qt5.android.bindings.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Read-only view of an INI file such as Project.wex, loaded once by the constructor. A missing
 * file reads as empty.
 */
public class IniFile {
	private static final String TAG = "IniFile";

	private HashMap<String, HashMap<String, String>> mSections = new HashMap<String, HashMap<String, String>>();

	public IniFile(String path) {
		HashMap<String, String> section = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("[") && line.endsWith("]")) {
						section = new HashMap<String, String>();
						mSections.put(line.substring(1, line.length() - 1).trim(), section);
					} else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
						// Splits at the first '=': "a=b=c" gives key a and value b=c.
						String value = line.substring(line.indexOf('=') + 1).trim();
						// Qt quotes values that hold special characters.
						if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
							// Example: "\"x, y\"" becomes x, y; anything inside the quotes is kept
							// exactly as written.
							value = value.substring(1, value.length() - 1);
						}
						section.put(line.substring(0, line.indexOf('=')).trim(), value);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "Cannot read " + path + " : " + e);
		}
	}

	public String getString(String section, String key, String defaultValue) {
		HashMap<String, String> values = mSections.get(section);
		// containsKey lets a key that is present in the file return its value, even an empty one,
		// instead of the default.
		if (values == null || !values.containsKey(key)) {
			return defaultValue;
		}
		return values.get(key);
	}
}
