// Stand-in for the ETL engine's metadata helpers.
package org.jetel.metadata;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetel.exception.JetelRuntimeException;
import org.w3c.dom.Document;

public class MetadataUtils {

	private MetadataUtils() {
	}

	/** Parses metadata from its XML text (a Record element, alone or inside a larger document). */
	public static DataRecordMetadata readMetadata(String metadataXml) {
		if (metadataXml == null || metadataXml.trim().isEmpty()) {
			throw new JetelRuntimeException("Empty metadata definition");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(metadataXml.getBytes(StandardCharsets.UTF_8)));
			return new DataRecordMetadataXMLReaderWriter().parseMetadata(document.getDocumentElement());
		} catch (JetelRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new JetelRuntimeException("Metadata cannot be parsed: " + e.getMessage(), e);
		}
	}
}
