/*
 * Stand-in for the ETL engine's SourceRepository: reads and writes the definition of a wrangler data source as XML (JAXB).
 */
package org.jetel.wrangler.job.persistence.source;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import javanet.staxutils.IndentingXMLStreamWriter;

import org.jetel.util.JAXBContextProvider;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WExcelSource;
import org.jetel.wrangler.job.model.source.WSource;

public final class SourceRepository {

	private SourceRepository() {
	}

	private static JAXBContext context() throws JAXBException {
		return JAXBContextProvider.getInstance().getContext(WCSVSource.class, WExcelSource.class, WConnectorSource.class);
	}

	/** Reads the definition from the stream; the stream is left open. */
	public static WSource load(InputStream in) throws JAXBException {
		Object result = context().createUnmarshaller().unmarshal(in);
		if (!(result instanceof WSource)) {
			throw new JAXBException("The content is not a WSource definition: " + (result != null ? result.getClass().getName() : null));
		}
		return (WSource) result;
	}

	/** Writes the definition to the stream as indented UTF-8 XML; the stream is left open. */
	public static void save(WSource definition, OutputStream out) throws JAXBException, XMLStreamException {
		XMLStreamWriter writer = new IndentingXMLStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"));
		writer.writeStartDocument("UTF-8", "1.0");
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		marshaller.marshal(definition, writer);
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}
}
