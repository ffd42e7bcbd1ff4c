package com.tordarel.server.utils;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.XMLEventReader;

/**
 * Writes XML events to another writer with a line break and an indentation of two spaces per
 * level before each element, so that the output can be read by people. Elements holding only
 * text stay on one line.
 */
public class IndentXMLEventWriter implements XMLEventWriter {

	private static final String INDENT = "  ";

	private final XMLEventWriter writer;
	private final XMLEventFactory eventFactory;

	/**
	 * Nesting level of the next start tag; 0 outside the root element.
	 */
	private int depth;
	/** whether the element being written has child elements */
	private boolean hasChildElements;

	public IndentXMLEventWriter(XMLEventWriter writer, XMLEventFactory eventFactory) {
		this.writer = writer;
		this.eventFactory = eventFactory;
	}

	@Override
	public void add(XMLEvent event) throws XMLStreamException {
		switch (event.getEventType()) {
		case XMLEvent.START_ELEMENT:
			// Example: an element at depth 2 is preceded by "\n" and four spaces. The root also
			// gets a leading line break.
			writer.add(eventFactory.createCharacters("\n" + indentation(depth)));
			writer.add(event);
			depth++;
			// Reset on every start, so an element holding only text closes on its own line.
			hasChildElements = false;
			break;
		case XMLEvent.END_ELEMENT:
			depth--;
			if (hasChildElements) {
				writer.add(eventFactory.createCharacters("\n" + indentation(depth)));
			}
			writer.add(event);
			// Set on every end, so the enclosing element's end tag goes on a new indented line.
			hasChildElements = true;
			break;
		case XMLEvent.END_DOCUMENT:
			// Ends the output with a line break after the last end tag.
			writer.add(eventFactory.createCharacters("\n"));
			writer.add(event);
			break;
		case XMLEvent.CHARACTERS:
			// whitespace between elements is replaced by the indentation
			if (!event.asCharacters().isWhiteSpace()) {
				writer.add(event);
			}
			break;
		default:
			writer.add(event);
		}
	}

	private static String indentation(int level) {
		StringBuilder sb = new StringBuilder(level * INDENT.length());
		for (int i = 0; i < level; i++) {
			sb.append(INDENT);
		}
		return sb.toString();
	}

	@Override
	public void add(XMLEventReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			// Every event goes through add(XMLEvent), so copied events are indented too.
			add(reader.nextEvent());
		}
	}

	@Override
	public void flush() throws XMLStreamException {
		writer.flush();
	}

	@Override
	public void close() throws XMLStreamException {
		writer.close();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return writer.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		writer.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		writer.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		writer.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return writer.getNamespaceContext();
	}

}
