package mobi.ixvavio.rnd.domain;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mobi.ixvavio.rnd.android.R;

/**
 * Singleton class to deal with application configuration files.
 */
public class AppProperties {

	/**
	 * Created eagerly, so every caller shares one map; nothing here resets it.
	 */
	private static final AppProperties instance = new AppProperties();
	private HashMap<String, String> propertyMap = new HashMap<String, String>();

	private AppProperties() {
	}

	/**
	 * Merges into the existing map, so keys already present are overwritten. A failed load is
	 * printed and skipped rather than rethrown. The keys read before the failure are still copied
	 * in.
	 */
	public void loadProperties(InputStream inputStream) throws IOException {
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, so the caller must not reuse the stream.
			try {
				inputStream.close();
			} catch (IOException noop) {
			}
		}

		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			propertyMap.put((String) entry.getKey(), (String) entry.getValue());
		}
	}

	public void loadProperties(String property, String value) {
		propertyMap.put(property, value);
	}

	public void loadProperties(String property, boolean value) {
		propertyMap.put(property, String.valueOf(value));
	}

	public void loadProperties(String property, int value) {
		propertyMap.put(property, String.valueOf(value));
	}

	public static AppProperties getInstance(Context context) {
		// Reloads the raw config whenever baseUrl is missing or blank. Removing baseUrl therefore
		// makes the next call read the file again.
		if ("none".equals(instance.getProperty("baseUrl", "none"))) {//go against config on first call
			InputStream inputStream = context.getResources().openRawResource(R.raw.config);
			try {
				instance.loadProperties(inputStream);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 *
	 * @param key
	 * @param defaultValue
	 * @return property from file if not null or empty or defaultValue
	 */
	public String getProperty(String key, String defaultValue) {
		String value = propertyMap.get(key);
		// Whitespace-only values count as unset and yield the default.
		if (value == null || value.trim().equals("")) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 *
	 * @param key
	 * @param defaultValue
	 * @return property from file if not null or empty or defaultValue
	 */
	public Boolean getProperty(String key, Boolean defaultValue) {
		// The cast selects the String overload; blank values come back as null here.
		String value = getProperty(key, (String) null);
		// Any text other than "true" (case-insensitive) gives false, not the default.
		return (value != null ? Boolean.valueOf(value) : defaultValue);
	}

	/**
	 *
	 * @param key
	 * @param defaultValue
	 * @return property from file if not null or empty or defaultValue
	 */
	public Integer getProperty(String key, Integer defaultValue) {
		String value = getProperty(key, (String) null);
		// Non-numeric text throws NumberFormatException instead of returning the default.
		return (value != null ? Integer.valueOf(value) : defaultValue);
	}

	public void removeProperty(String key) {
		propertyMap.remove(key);
	}

}
