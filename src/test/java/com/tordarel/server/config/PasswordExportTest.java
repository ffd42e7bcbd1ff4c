package com.tordarel.server.config;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.jetel.util.JAXBContextProvider;
import org.junit.Test;

import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.utils.ServerConfigurationUtils;

/**
 * An exported user's password hash is read back as it is (not hashed again), and a
 * user without a password exports, whatever the JVM loaded before. JAXB bound the "encrypted"
 * attribute through getEncrypted or isEncrypted, whichever reflection lists last, and that order
 * follows the classes loaded before; so each export runs in a JVM of its own that first loads a
 * class the server loads too (the engine's secret manager settings, entities).
 */
public class PasswordExportTest {

	@Test
	public void passwordHashIsReadBackAndUserWithoutPasswordExports() throws Exception {
		// Each name is loaded first in a JVM of its own, since the binding follows the classes
		// loaded before and one JVM could test only one order.
		for (String loadedBefore : new String[] { "org.jetel.graph.runtime.secrets.SecretManagerUtils$PropertyKey",
				"com.tordarel.server.persistent.SecretManagerProperty", "com.tordarel.server.persistent.LibraryRepository" }) {
			// Same java and class path as the test JVM; error output is merged, so a thrown
			// AssertionError ends up in the assertion message.
			Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), Load.class.getName(), loadedBefore).redirectErrorStream(true).start();
			// Read fully before waitFor, so a child writing more than the pipe holds cannot block.
			String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// A nonzero exit means the round trip threw.
			assertEquals(loadedBefore + ": " + output, 0, child.waitFor());
		}
	}

	public static final class Load {
		public static void main(String[] args) throws Exception {
			Class.forName(args[0]);
			// Password is loaded after the chosen class, before the JAXB context is built.
			Class.forName("com.tordarel.server.persistent.jaxb.Password");
			RoundTrip.run();
		}
	}

	static final class RoundTrip {
		static void run() throws Exception {
			CloverServerConfiguration exported = new CloverServerConfiguration();
			exported.getUsersList().add(user("hashed", "#02hash"));
			// A user without a password must marshal too, or the export stream fails.
			exported.getUsersList().add(user("ldap", null));
			// Unmarshalled by plain JAXB, so the hash is read back without any server code that
			// could hash it.
			CloverServerConfiguration read = (CloverServerConfiguration) JAXBContextProvider.getInstance().getContext(CloverServerConfiguration.class)
					.createUnmarshaller().unmarshal(ServerConfigurationUtils.getServerConfigurationAsStream(exported));
			String password = read.getUsersList().get(0).getPassword();
			if (!"#02hash".equals(password)) {
				throw new AssertionError("the password hash was read back as " + password);
			}
		}

		private static User user(String username, String password) {
			User user = new User();
			user.setUsername(username);
			user.setPassword(password);
			return user;
		}
	}
}
