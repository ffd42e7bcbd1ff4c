/*
 * A single shared ResourceBundle that merges two classpath properties files: the branding messages
 * file and the built-in messages file. Both are read lazily on the first lookup or key listing and
 * then kept. A lookup returns the value from the first file that has the key. Files that are
 * missing or fail to load are skipped, so the bundle may end up with no entries.
 */
package com.tordarel.server.resource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.CompoundEnumeration;

/**
 * Custom message bundle representation, which combines messages from branding directory
 * and the built-in messages. This resource bundle is a simple wrapper of a list
 * of {@link PropertyResourceBundle}s.
 */
public class MessageBundle extends ResourceBundle {
	
	private static final Logger LOG = Logger.getLogger(MessageBundle.class);
	
	/**
	 * Created eagerly, but no file is read until getBundles first runs.
	 */
	private static final MessageBundle INSTANCE = new MessageBundle();
	
	/**
	 * Stays null until the first lookup; after that it is never reloaded, so edits to the files
	 * are not seen while the class stays loaded.
	 */
	private List<ResourceBundle> bundles;
	
	private MessageBundle() {
	}
	
	public static MessageBundle getInstance() {
		return INSTANCE;
	}

	@Override
	protected Object handleGetObject(String key) {
		for (ResourceBundle bundle : getBundles()) {
			if (bundle.containsKey(key)) {
				return bundle.getObject(key);
			}
		}
		// A null here makes ResourceBundle.getObject and getString throw MissingResourceException,
		// since no parent bundle is set; BrandingSupport.lookupMessage catches that and uses its
		// default.
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		List<Enumeration<String>> enums = new ArrayList<Enumeration<String>>();
		for (ResourceBundle bundle : getBundles()) {
			enums.add(bundle.getKeys());
		}
		return new CompoundEnumeration(enums);
	}
	
	private List<ResourceBundle> getBundles() {
		if (bundles == null) {
			bundles = loadBundles();
		}
		return bundles;
	}
	
	private List<ResourceBundle> loadBundles() {
		List<ResourceBundle> bundles = new ArrayList<ResourceBundle>(2);
		
		// Order matters: the branding file comes first, so its values override built-in messages
		// with the same key.
		List<String> fileNames = Arrays.asList(
				BrandingSupport.BRANDING_MESSAGES_FILE,
				"com/tordarel/server/messages.properties");
		
		for (String fileName : fileNames) {
			URL url = getClass().getClassLoader().getResource(fileName);
			if (url != null) {
				ResourceBundle bundle = loadBundle(url);
				if (bundle != null) {
					bundles.add(bundle);
				}
			}
		}
		
		return bundles;
	}
	
	private ResourceBundle loadBundle(URL url) {
		InputStream in = null;
		try {
			in = url.openStream();
			return new PropertyResourceBundle(in);
		} catch (Exception e) {
			// Logs the failure and returns null so that loadBundles drops this file and keeps the
			// others.
			LOG.error("Could not read message bundle " + url, e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
