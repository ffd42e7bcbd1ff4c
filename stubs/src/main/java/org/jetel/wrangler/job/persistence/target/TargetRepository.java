/*
 * Stand-in for the ETL engine's TargetRepository: reads and writes the definition of a wrangler data target as XML (JAXB).
 */
package org.jetel.wrangler.job.persistence.target;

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
import org.jetel.wrangler.job.model.target.WCSVTarget;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WExcelTarget;
import org.jetel.wrangler.job.model.target.WTarget;

public final class TargetRepository {

	private TargetRepository() {
	}

	private static JAXBContext context() throws JAXBException {
		return JAXBContextProvider.getInstance().getContext(WCSVTarget.class, WExcelTarget.class, WConnectorTarget.class);
	}

	/** Reads the definition from the stream; the stream is left open. */
	public static WTarget load(InputStream in) throws JAXBException {
		Object result = context().createUnmarshaller().unmarshal(in);
		if (!(result instanceof WTarget)) {
			throw new JAXBException("The content is not a WTarget definition: " + (result != null ? result.getClass().getName() : null));
		}
		return (WTarget) result;
	}

	/** Writes the definition to the stream as indented UTF-8 XML; the stream is left open. */
	public static void save(WTarget definition, OutputStream out) throws JAXBException, XMLStreamException {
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
