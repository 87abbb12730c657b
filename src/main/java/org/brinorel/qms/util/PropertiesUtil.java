/*
 * Keeps key/value settings in application.properties at the workspace root with no cache. Every
 * read loads the file again, and every change loads, edits and rewrites the whole file. The public
 * methods are synchronized on the class, so no other thread's change lands between a load and its
 * save.
 */
package org.brinorel.qms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The application's properties, kept in application.properties in the workspace and saved at each
 * change.
 */
public class PropertiesUtil {

	private static final String FILE_NAME = "application.properties";

	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	public static synchronized String getProperty(String key, String defaultValue) {
		return load().getProperty(key, defaultValue);
	}

	public static synchronized void setProperty(String key, String value) {
		Properties properties = load();
		properties.setProperty(key, value);
		save(properties);
	}

	public static synchronized void removeProperty(String key) {
		Properties properties = load();
		properties.remove(key);
		save(properties);
	}

	private static File getFile() {
		return new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), FILE_NAME);
	}

	private static Properties load() {
		Properties properties = new Properties();
		File file = getFile();
		// A missing file gives empty properties, so getProperty returns its default.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// A read error is only logged, and what was loaded up to that point is returned.
				LogUtils.log("Unable to read " + file, PropertiesUtil.class.getName(), e);
			}
		}
		return properties;
	}

	private static void save(Properties properties) {
		File file = getFile();
		// Creates the workspace folder when it is missing, so the first save can open the file.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			// Turns write failures into an unchecked exception, so setProperty and removeProperty
			// fail visibly.
			throw new IllegalStateException("Unable to save " + file, e);
		}
	}
}
