// Stand-in for the Bukkit API (not the real thing): settings read by dotted path from a YAML file over defaults, through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	public class Options {
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> defaults = new LinkedHashMap<String, Object>();
	private boolean copyDefaults;

	public FileConfiguration(File file, URL defaultsFile) {
		try {
			if (defaultsFile != null) read(defaults, defaultsFile.openStream());
			if (file.exists()) read(values, new FileInputStream(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void read(Map<String, Object> into, InputStream in) throws IOException {
		try (InputStream stream = in) {
			Map<String, Object> map = new Yaml().load(stream);
			if (map != null) into.putAll(map);
		}
	}

	public Options options() {
		return new Options();
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	/**
	 * A value that is not a number gives 0 here even when the defaults hold a number, whereas
	 * Bukkit's getInt then returns the default's number.
	 */
	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object map, String path) {
		for (String key : path.split("\\.")) map = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
		return map;
	}

	public void save(File file) {
		if (copyDefaults) merge(values, defaults);
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(values, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object have = into.get(e.getKey());
			if (have instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) have, (Map<String, Object>) e.getValue());
			else if (!into.containsKey(e.getKey())) into.put(e.getKey(), e.getValue());
		}
	}
}
