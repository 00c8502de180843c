/*
 * Writes a config.dat holding every setting through Properties, then builds CardApp's nested
 * ConfigurationFileManager by reflection and closes it. It then checks that the file, read back,
 * holds exactly the same keys and values, so any setting the manager drops or alters fails the
 * test.
 */
package Application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationFileTest {
	@Test
	void everyKeyIsReadAndWrittenBack() throws Exception {
		String path = CardApp.getApplicationDirectoryPath() + "config.dat";
		Properties written = new Properties();
		String[] settings = {"connectionTimeout", "1234", "systemName", "Other", "hostName", "localhost/app", "portNumber", "8443",
				"useSSL", "false", "enableSleepMode", "false", "enableMultiInstanceMode", "true", "languageVersion", "EN",
				"username", "someone", "password", new PasswordContainer("secret".toCharArray()).getEncodedPassword(), "debugMode", "debugOn"};
		for(int i = 0; i < settings.length; i += 2)
			written.setProperty(settings[i], settings[i + 1]);
		try(FileWriter writer = new FileWriter(path)) {
			written.store(writer, null);
		}
		
		// Reflection is needed because the nested class and its no-argument constructor aren't
		// accessible here; the instance is closed through AutoCloseable.
		Constructor<?> constructor = Class.forName("Application.CardApp$ConfigurationFileManager").getDeclaredConstructor();
		constructor.setAccessible(true);
		((AutoCloseable) constructor.newInstance()).close();
		
		Properties read = new Properties();
		try(FileReader reader = new FileReader(path)) {
			read.load(reader);
		}
		assertEquals(written, read);
	}
}
