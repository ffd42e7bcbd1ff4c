// Stand-in for the ETL engine's reader and writer of metadata XML:
// <Record name type fieldDelimiter recordDelimiter label quoteChar quotedStrings> with one
// <Field name type containerType delimiter size nullable format locale timeZone label .../> per field.
package org.jetel.metadata;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetel.exception.JetelRuntimeException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataRecordMetadataXMLReaderWriter {

	public static final String RECORD_ELEMENT = "Record";
	public static final String FIELD_ELEMENT = "Field";

	private static final Set<String> FIELD_ATTRIBUTES = new HashSet<>(Arrays.asList("name", "type", "containerType", "delimiter", "size",
			"nullable", "format", "locale", "timeZone", "label", "description", "default"));

	public DataRecordMetadataXMLReaderWriter() {
	}

	/** Reads a Record element (or the first Record inside the given element). */
	public DataRecordMetadata parseMetadata(Element element) {
		Element record = element;
		if (!RECORD_ELEMENT.equals(element.getNodeName())) {
			NodeList records = element.getElementsByTagName(RECORD_ELEMENT);
			if (records.getLength() == 0) {
				throw new JetelRuntimeException("No Record element in metadata definition");
			}
			record = (Element) records.item(0);
		}
		DataRecordMetadata metadata = new DataRecordMetadata(attr(record, "name"), DataRecordParsingType.fromString(attr(record, "type")));
		metadata.setId(attr(record, "id"));
		metadata.setLabel(attr(record, "label"));
		metadata.setDescription(attr(record, "description"));
		metadata.setFieldDelimiter(unescape(attr(record, "fieldDelimiter")));
		metadata.setRecordDelimiter(unescape(attr(record, "recordDelimiter")));
		String quoteChar = attr(record, "quoteChar");
		if (quoteChar != null && quoteChar.length() == 1) {
			metadata.setQuoteChar(quoteChar.charAt(0));
		}
		metadata.setQuotedStrings(Boolean.parseBoolean(attr(record, "quotedStrings")));
		NodeList children = record.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && FIELD_ELEMENT.equals(child.getNodeName())) {
				metadata.addField(parseField((Element) child));
			}
		}
		return metadata;
	}

	private DataFieldMetadata parseField(Element element) {
		DataFieldMetadata field = new DataFieldMetadata(attr(element, "name"), unescape(attr(element, "delimiter")));
		field.setDataType(DataFieldType.fromName(attr(element, "type")));
		field.setContainerType(DataFieldContainerType.fromString(attr(element, "containerType")));
		String size = attr(element, "size");
		if (size != null && !size.trim().isEmpty()) {
			field.setSize(Integer.parseInt(size.trim()));
		}
		String nullable = attr(element, "nullable");
		field.setNullable(nullable == null || Boolean.parseBoolean(nullable));
		field.setFormatStr(attr(element, "format"));
		field.setLocaleStr(attr(element, "locale"));
		field.setTimeZoneStr(attr(element, "timeZone"));
		field.setLabel(attr(element, "label"));
		field.setDescription(attr(element, "description"));
		field.setDefaultValueStr(attr(element, "default"));
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			if (!FIELD_ATTRIBUTES.contains(a.getName())) {
				field.setProperty(a.getName(), a.getValue());
			}
		}
		return field;
	}

	private static String attr(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** Delimiters are stored with Java escapes (\\n, \\t, \\r, \\\\). */
	static String unescape(String text) {
		if (text == null || text.indexOf('\\') < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(++i);
				switch (n) {
				case 'n': out.append('\n'); break;
				case 't': out.append('\t'); break;
				case 'r': out.append('\r'); break;
				case 'f': out.append('\f'); break;
				case '\\': out.append('\\'); break;
				default: out.append('\\').append(n);
				}
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	static String escape(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r").replace("\f", "\\f");
	}

	/** Builds the Record element of the metadata in the given document. */
	public static Element toElement(DataRecordMetadata metadata, Document document) {
		Element record = document.createElement(RECORD_ELEMENT);
		set(record, "id", metadata.getId());
		set(record, "name", metadata.getName());
		set(record, "type", metadata.getParsingType().getXmlName());
		set(record, "label", metadata.getLabel());
		set(record, "description", metadata.getDescription());
		set(record, "fieldDelimiter", escape(metadata.getFieldDelimiter()));
		set(record, "recordDelimiter", escape(metadata.getRecordDelimiter()));
		if (metadata.getQuoteChar() != null) {
			set(record, "quoteChar", metadata.getQuoteChar().toString());
		}
		if (metadata.isQuotedStrings()) {
			set(record, "quotedStrings", "true");
		}
		for (DataFieldMetadata field : metadata.getFields()) {
			Element f = document.createElement(FIELD_ELEMENT);
			set(f, "name", field.getName());
			set(f, "type", field.getDataType().getName());
			if (field.getContainerType() != DataFieldContainerType.SINGLE) {
				set(f, "containerType", field.getContainerType().name().toLowerCase());
			}
			set(f, "delimiter", escape(field.getDelimiter()));
			if (field.getSize() > 0) {
				set(f, "size", String.valueOf(field.getSize()));
			}
			set(f, "nullable", String.valueOf(field.isNullable()));
			set(f, "format", field.getFormatStr());
			set(f, "locale", field.getLocaleStr());
			set(f, "timeZone", field.getTimeZoneStr());
			set(f, "label", field.getLabel());
			set(f, "description", field.getDescription());
			set(f, "default", field.getDefaultValueStr());
			for (Map.Entry<Object, Object> p : field.getFieldProperties().entrySet()) {
				set(f, String.valueOf(p.getKey()), String.valueOf(p.getValue()));
			}
			record.appendChild(f);
		}
		return record;
	}

	private static void set(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/** Writes the metadata as a UTF-8 XML document. */
	public static void write(DataRecordMetadata metadata, OutputStream out) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			document.appendChild(toElement(metadata, document));
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new JetelRuntimeException("Metadata " + metadata.getName() + " cannot be written", e);
		}
	}
}
