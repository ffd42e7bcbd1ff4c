// Stand-in for the ETL engine's descriptor of a plugin read from its plugin.xml: id, version and extensions.
package org.jetel.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginDescriptor {

	public static final String PLUGIN_XML = "plugin.xml";
	public static final String PLUGIN_URL_PREFIX = "plugin://";

	private final String id;
	private final String version;
	private final String providerName;
	private final URL location;
	private final ClassLoader classLoader;
	private final List<Extension> extensions = new ArrayList<>();
	private volatile boolean active;

	PluginDescriptor(PluginLocation pluginLocation) throws IOException {
		URL base = pluginLocation.getLocation();
		String text = base.toString();
		this.location = text.endsWith("/") ? base : new URL(text + "/");
		this.classLoader = pluginLocation.getClassLoader();
		Document document;
		try (InputStream in = new URL(location, PLUGIN_XML).openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = factory.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Plugin descriptor " + location + PLUGIN_XML + " cannot be read: " + e.getMessage(), e);
		}
		Element root = document.getDocumentElement();
		this.id = root.getAttribute("id");
		this.version = root.getAttribute("version");
		this.providerName = root.getAttribute("provider-name");
		if (id.isEmpty()) {
			throw new IOException("Plugin descriptor " + location + PLUGIN_XML + " has no id");
		}
		NodeList children = root.getElementsByTagName("extension");
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				extensions.add(new Extension(this, (Element) child));
			}
		}
	}

	/** True for URLs of the form plugin://PLUGIN_ID/path. */
	public static boolean isPluginURL(String url) {
		return url != null && url.startsWith(PLUGIN_URL_PREFIX);
	}

	public String getId() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	public String getProviderName() {
		return providerName;
	}

	public URL getLocation() {
		return location;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public List<Extension> getExtensions() {
		return Collections.unmodifiableList(extensions);
	}

	public List<Extension> getExtensions(String pointId) {
		List<Extension> result = new ArrayList<>();
		for (Extension extension : extensions) {
			if (pointId.equals(extension.getPointId())) {
				result.add(extension);
			}
		}
		return result;
	}

	/** The URL of a file of the plugin, relative to its directory. */
	public URL getURL(String path) throws MalformedURLException {
		return new URL(location, path.startsWith("/") ? path.substring(1) : path);
	}

	public boolean isActive() {
		return active;
	}

	void activate() {
		active = true;
	}

	@Override
	public String toString() {
		return id + " " + version + " (" + location + ")" + (active ? "" : " inactive");
	}
}
