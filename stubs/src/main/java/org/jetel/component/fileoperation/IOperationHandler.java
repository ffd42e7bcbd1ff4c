// Stand-in for the ETL engine's file operations: handler of file operations for some URL schemes.
package org.jetel.component.fileoperation;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.util.Iterator;
import java.util.List;

import org.jetel.component.fileoperation.SimpleParameters.CopyParameters;
import org.jetel.component.fileoperation.SimpleParameters.CreateParameters;
import org.jetel.component.fileoperation.SimpleParameters.DeleteParameters;
import org.jetel.component.fileoperation.SimpleParameters.FileParameters;
import org.jetel.component.fileoperation.SimpleParameters.InfoParameters;
import org.jetel.component.fileoperation.SimpleParameters.ListParameters;
import org.jetel.component.fileoperation.SimpleParameters.MoveParameters;
import org.jetel.component.fileoperation.SimpleParameters.ReadParameters;
import org.jetel.component.fileoperation.SimpleParameters.ResolveParameters;
import org.jetel.component.fileoperation.SimpleParameters.WriteParameters;

public interface IOperationHandler {

	/** Higher priority handlers are asked first. */
	int getPriority(Operation operation);

	boolean canPerform(Operation operation);

	SingleCloverURI copy(SingleCloverURI source, SingleCloverURI target, CopyParameters parameters) throws IOException;

	SingleCloverURI move(SingleCloverURI source, SingleCloverURI target, MoveParameters parameters) throws IOException;

	ReadableContent getInput(SingleCloverURI source, ReadParameters parameters) throws IOException;

	WritableContent getOutput(SingleCloverURI target, WriteParameters parameters) throws IOException;

	SingleCloverURI delete(SingleCloverURI target, DeleteParameters parameters) throws IOException;

	/** The URIs a (wildcard) URI stands for. */
	List<SingleCloverURI> resolve(SingleCloverURI wildcards, ResolveParameters parameters) throws IOException;

	List<Info> list(SingleCloverURI target, ListParameters parameters) throws IOException;

	/** Information about a file; null if it does not exist. */
	Info info(SingleCloverURI target, InfoParameters parameters) throws IOException;

	SingleCloverURI create(SingleCloverURI target, CreateParameters parameters) throws IOException;

	/** The local file behind a URI. */
	File getFile(SingleCloverURI uri, FileParameters parameters) throws IOException;

	/** The entries list() gives, as a stream. */
	default DirectoryStream<Info> directoryStream(SingleCloverURI target, ListParameters parameters) throws IOException {
		final List<Info> entries = list(target, parameters);
		return new DirectoryStream<Info>() {
			private boolean iterated;

			@Override
			public Iterator<Info> iterator() {
				if (iterated) {
					throw new IllegalStateException("The directory stream has already been iterated");
				}
				iterated = true;
				return entries.iterator();
			}

			@Override
			public void close() {
				iterated = true;
			}
		};
	}
}
