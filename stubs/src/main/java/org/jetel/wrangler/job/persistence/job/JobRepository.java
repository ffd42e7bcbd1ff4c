/*
 * Stand-in for the ETL engine's JobRepository: reads and writes the definition of a wrangler job as XML (JAXB).
 */
package org.jetel.wrangler.job.persistence.job;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.jetel.util.JAXBContextProvider;
import org.jetel.wrangler.job.model.WJob;

public final class JobRepository {

	private JobRepository() {
	}

	private static JAXBContext context() throws JAXBException {
		return JAXBContextProvider.getInstance().getContext(WJob.class);
	}

	/** Reads the definition from the stream; the stream is left open. */
	public static WJob load(InputStream in) throws JAXBException {
		Object result = context().createUnmarshaller().unmarshal(in);
		if (!(result instanceof WJob)) {
			throw new JAXBException("The content is not a WJob definition: " + (result != null ? result.getClass().getName() : null));
		}
		return (WJob) result;
	}

	/** Writes the definition to the stream as indented UTF-8 XML; the stream is left open. */
	public static void save(WJob definition, OutputStream out) throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		marshaller.marshal(definition, out);
	}
}
