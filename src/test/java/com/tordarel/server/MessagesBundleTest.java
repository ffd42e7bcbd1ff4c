/*
 * Checks the message bundle of the shared test server in two ways: the GUI label of each LogType
 * constant resolves through the facade's TextMessageResolver, and each MSG_/msg_ key written as a
 * string literal anywhere under src/main/java resolves through the messageSource bean.
 */
package com.tordarel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.logging.LogType;

/**
 * The message bundle answers the keys the code looks up with text.
 */
public class MessagesBundleTest {

	/** The Server logs page lists the log types by log_type_select_option_ + name (ServerLogsBean). */
	@Test
	public void guiLabelsOfTheLogTypesAreText() {
		TextMessageResolver resolver = TestServer.facade().getTextMessageResolver();
		for (LogType type : LogType.values()) {
			// A label that still starts with log_type_ is taken as the key echoed back unresolved.
			// The label doubles as the failure message, and a null label would fail with a
			// NullPointerException before the assertion.
			String label = resolver.getMessage("log_type_select_option_" + type.name(), null, Locale.ENGLISH);
			assertFalse(label, label.startsWith("log_type_"));
		}
		assertEquals("Server integration",
				resolver.getMessage("log_type_select_option_SERVER_INTEGRATION", null, Locale.ENGLISH));
	}

	/** Every MSG_/msg_ key literal of the server's sources resolves in the message source. */
	@Test
	public void everyMessageKeyLiteralOfTheSourcesResolves() throws IOException {
		MessageSource source = TestServer.bean("messageSource", MessageSource.class);
		// The key must end with a letter or digit, so a prefix built by concatenation such as
		// "msg_user_" + name is not collected, while "MSG_SAVE_OK" is, with group 1 holding it
		// without the quotes.
		Pattern literal = Pattern.compile("\"((?:MSG|msg)_[A-Za-z0-9_]*[A-Za-z0-9])\"");
		// The TreeSet drops keys found in several files and keeps them sorted, so each key is
		// looked up once and the missing list reads in order.
		TreeSet<String> keys = new TreeSet<>();
		// The path is relative to the working directory, so the test must run from the project
		// root; try-with-resources closes the directory walk.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				Matcher m = literal.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
				while (m.find()) {
					keys.add(m.group(1));
				}
			}
		}
		// Guards against a vacuous pass: a wrong working directory or a pattern that matches
		// nothing would leave the set empty and the loop below would find nothing missing.
		assertTrue(keys.size() > 500);
		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			// Misses are collected instead of failing on the first one, so one run reports every
			// unresolved key.
			try {
				source.getMessage(key, null, Locale.ENGLISH);
			} catch (NoSuchMessageException e) {
				missing.add(key);
			}
		}
		assertTrue(missing.toString(), missing.isEmpty());
	}
}
