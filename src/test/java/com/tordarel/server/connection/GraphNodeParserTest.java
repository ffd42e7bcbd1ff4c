/*
 * Registers a component descriptor under a test-only type before each test and removes it
 * afterwards, because the registry's descriptor map outlives a single test. The test parses a
 * small graph from a string with the JDK DOM parser and hands the Document to GraphNodeParser. It
 * checks that a secret property given as an attr child element is masked, while an ordinary one
 * given as a node attribute comes through unchanged.
 */
package com.tordarel.server.connection;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.api.inspector.generated.v1.model.ComponentDescriptor;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Components of a job as the Job Inspector's job content shows them: their parameters come from the
 * node's attributes and its attr child elements, and properties that the component's descriptor
 * marks secret are masked.
 */
public class GraphNodeParserTest {

	/**
	 * An unusual type name, so the entry cannot replace a real descriptor in the shared registry.
	 */
	private static final String TYPE = "GRAPH_NODE_PARSER_TEST_DB_READER";

	@Before
	public void setUp() {
		// Property descriptors are plain maps; only password carries secret=true, and user has no
		// secret key at all.
		Map<String, String> password = new HashMap<>();
		password.put("name", "password");
		password.put("secret", "true");
		Map<String, String> user = new HashMap<>();
		user.put("name", "user");
		ComponentDescriptor descriptor = new ComponentDescriptor();
		descriptor.setType(TYPE);
		descriptor.setProperties(Arrays.asList(password, user));
		DescriptorRegistry.getComponentDescriptors().put(TYPE, descriptor);
	}

	@After
	public void tearDown() {
		// Removing the entry leaves the shared registry as it was before the test.
		DescriptorRegistry.getComponentDescriptors().remove(TYPE);
	}

	@Test
	public void secretPropertyGivenAsChildTextIsMasked() throws Exception {
		// password comes as CDATA text of an attr child, user as an attribute of the Node element,
		// covering both sources of parameters.
		String graph = "<Graph><Phase number=\"0\"><Node id=\"READER\" type=\"" + TYPE + "\" user=\"joe\">"
				+ "<attr name=\"password\"><![CDATA[s3cret]]></attr></Node></Phase></Graph>";
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(graph)));

		Map<String, String> parameters = GraphNodeParser.parse(document).getComponents().get(0).getParameters();

		// The six-character value s3cret becomes five asterisks, so the mask does not reveal the
		// value's length.
		assertEquals("*****", parameters.get("password"));
		assertEquals("joe", parameters.get("user"));
	}
}
