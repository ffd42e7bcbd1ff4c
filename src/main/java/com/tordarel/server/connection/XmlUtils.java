/*
 * Static helpers that read sandbox files or archived job subgraphs as UTF-8 text and parse that
 * text into a DOM document. External entities and external DTDs are turned off when parsing. There
 * are also helpers for collecting named attr child values and for looking up a cached sandbox.
 */
package com.tordarel.server.connection;

import com.amazonaws.util.StringInputStream;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Collects the direct children named attr (case-insensitive) that carry a name attribute. Each
	 * value is the concatenated text and CDATA content, so an attr named k holding "a" plus a
	 * CDATA section "b" maps k to "ab". Empty values are left out, and for a repeated name the
	 * later one wins. Nested elements are ignored.
	 */
	public static Map<String, String> readAttributeMap(Node node) {
		Map<String, String> map = new HashMap<String, String>();
		if (node.hasChildNodes()) {
			NodeList childNodes = node.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node child = childNodes.item(i);
				if ("attr".equalsIgnoreCase(child.getNodeName()) &&
						child.getAttributes().getNamedItem("name") != null) {
					String key = child.getAttributes().getNamedItem("name").getNodeValue();
					StringBuilder sb = new StringBuilder();
					NodeList grandChild = child.getChildNodes();
					for (int j = 0; j < grandChild.getLength(); j++) {
						Node item = grandChild.item(j);
						if (item.getNodeType() == Node.TEXT_NODE || item.getNodeType() == Node.CDATA_SECTION_NODE) {
							sb.append(item.getNodeValue());
						}
					}
					if (sb.length() > 0) {
						map.put(key, sb.toString());
					}
				}
			}
		}
		return map;
	}

	public static Document parseSandboxDocument(SandboxManager2 sandboxManager, User user, String sandboxCode, String location)
			throws IOException, SAXException, ParserConfigurationException {
		String contentStr = readSandboxFileContent(sandboxManager, user, sandboxCode, location);
		return parseDocument(contentStr);
	}

	public static Document parseJobDocument(JobManager jobManager, User user, long jobId)
			throws IOException, SAXException, ParserConfigurationException {
		String content = readJobSubgraph(jobManager, user, jobId);
		return parseDocument(content);
	}

	/**
	 * The feature settings make the parser skip external general and parameter entities and
	 * external DTD loading.
	 */
	public static Document parseDocument(String contentStr)
			throws UnsupportedEncodingException, SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities and DTDs are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new StringInputStream(contentStr));
	}

	public static String readSandboxFileContent(SandboxManager2 sandboxManager, User user, String sandboxCode, String location)
			throws IOException {
		// The sandbox stream is closed once its text has been read.
		try (InputStream input = sandboxManager.getFileContent(user, sandboxCode, location).getInputStream()) {
			return readStreamText(input);
		}
	}

	private static String readJobSubgraph(JobManager jobManager, User user, long jobId) throws IOException {
		try (InputStream input = jobManager.getArchivedWranglerSubgraph(user, jobId)) {
			return readStreamText(input);
		}
	}

	/**
	 * Reads the stream line by line, so every line ending becomes the platform separator and one
	 * separator is added after the last line. For example, "a\nb" on Windows gives "a\r\nb\r\n".
	 */
	private static String readStreamText(InputStream input) throws IOException {
		try (InputStreamReader streamReader = new InputStreamReader(input, StandardCharsets.UTF_8);
			 BufferedReader reader = new BufferedReader(streamReader)) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(System.lineSeparator());
			}
			return sb.toString();
		}
	}

	/**
	 * Looks only at the manager's cache. A miss throws SandboxNotFoundException instead of
	 * returning null.
	 */
	public static Sandbox findSandbox(String sandbox, SandboxManager2 sandboxManager) {
		final Sandbox sb = sandboxManager.getCachedSandboxByCode(sandbox);
		if (sb == null) {
			throw new SandboxNotFoundException(sandbox, "Record for sandbox \"" + sandbox + "\" not found", null);
		}
		return sb;
	}

}
