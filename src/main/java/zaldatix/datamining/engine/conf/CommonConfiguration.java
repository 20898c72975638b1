package zaldatix.datamining.engine.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Engine settings from engine.properties on the classpath; a system property of the same name overrides one.
 */
public class CommonConfiguration {

	private static final Properties props = new Properties();

	static {
		try (InputStream in = CommonConfiguration.class.getResourceAsStream("/engine.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("engine.properties can't be read", e);
		}
	}

	private static String get(String key) {
		return System.getProperty(key, props.getProperty(key));
	}

	public static String getMonitorReceiveUrl() {
		return get("monitor.receive.url");
	}

	public static String getLang() {
		return get("lang");
	}
}
