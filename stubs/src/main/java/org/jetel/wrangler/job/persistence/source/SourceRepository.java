/*
 * Stand-in for the ETL engine's SourceRepository: reads and writes the definition of a wrangler data source as XML (JAXB).
 */
package org.jetel.wrangler.job.persistence.source;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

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
	public static void save(WSource definition, OutputStream out) throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.marshal(definition, out);
	}
}
