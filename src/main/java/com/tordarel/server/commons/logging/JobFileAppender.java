/*
 * Implements a Log4j 2 file appender that writes through a FileManager obtained from
 * FileManager.getFileManager. The nested generic Builder collects file options, and build()
 * reconciles buffering with locking, obtains the manager and hands everything to the private
 * constructor. When advertising is enabled, the constructor publishes the appender's content
 * format through an Advertiser. stop() withdraws that advertisement and sets the lifecycle states
 * itself, while isStarted() reports true unconditionally.
 */
package com.tordarel.server.commons.logging;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.FileManager;
import org.apache.logging.log4j.core.net.Advertiser;

public final class JobFileAppender extends AbstractOutputStreamAppender<FileManager> {

	/**
	 * The self-referencing type parameter B lets each with* method return the concrete builder
	 * type, so calls chain with the setters inherited from AbstractOutputStreamAppender.Builder.
	 */
	public static class Builder<B extends Builder<B>> extends AbstractOutputStreamAppender.Builder<B>implements org.apache.logging.log4j.core.util.Builder<JobFileAppender> {

		@Override
		public JobFileAppender build() {
			boolean isBuffered = isBufferedIo();
			final int bufferSize = getBufferSize();

			// With locking on, buffering is switched off so writes go straight to the locked file;
			// a configured buffer size then only produces the warning below.
			if (locking && isBuffered) {
				LOGGER.warn("Locking and buffering are mutually exclusive. No buffering will occur for {}", fileName);
				isBuffered = false;
			}
			if (!isBuffered && bufferSize > 0) {
				LOGGER.warn("The bufferSize is set to {} but bufferedIo is false: {}", bufferSize, isBuffered);
			}

			final Layout<? extends Serializable> layout = getOrCreateLayout();
			final FileManager manager = FileManager.getFileManager(fileName, append, locking, isBuffered, createOnDemand,
					advertiseUri, layout, bufferSize, filePermissions, fileOwner, fileGroup, getConfiguration());
			// If no manager could be obtained, build() returns null, so callers must handle a null
			// appender.
			if (manager == null) {
				return null;
			}

			// Immediate flush is forced whenever output is unbuffered, e.g. locking=true makes
			// isBuffered false and therefore immediateFlush true, whatever the builder setting.
			return new JobFileAppender(getName(), layout, getFilter(), manager, fileName, isIgnoreExceptions(),
					!isBuffered || isImmediateFlush(), advertise ? getConfiguration().getAdvertiser() : null);
		}

		/**
		 * Appending to an existing file is the default; locking, advertising and create-on-demand
		 * default to false.
		 */
		private boolean append = true;

		private boolean locking;

		private boolean advertise;

		private boolean createOnDemand;

		private String fileName;

		private String advertiseUri;

		private String filePermissions;

		private String fileOwner;

		private String fileGroup;

		public String getAdvertiseUri() {
			return advertiseUri;
		}

		public String getFileName() {
			return fileName;
		}

		public boolean isAdvertise() {
			return advertise;
		}

		public boolean isAppend() {
			return append;
		}

		public boolean isCreateOnDemand() {
			return createOnDemand;
		}

		public boolean isLocking() {
			return locking;
		}

		public String getFilePermissions() {
			return filePermissions;
		}

		public String getFileOwner() {
			return fileOwner;
		}

		public String getFileGroup() {
			return fileGroup;
		}

		public B withAdvertise(final boolean advertise) {
			this.advertise = advertise;
			return asBuilder();
		}

		public B withAdvertiseUri(final String advertiseUri) {
			this.advertiseUri = advertiseUri;
			return asBuilder();
		}

		public B withAppend(final boolean append) {
			this.append = append;
			return asBuilder();
		}

		public B withFileName(final String fileName) {
			this.fileName = fileName;
			return asBuilder();
		}

		public B withCreateOnDemand(final boolean createOnDemand) {
			this.createOnDemand = createOnDemand;
			return asBuilder();
		}

		public B withLocking(final boolean locking) {
			this.locking = locking;
			return asBuilder();
		}

		public B withFilePermissions(final String filePermissions) {
			this.filePermissions = filePermissions;
			return asBuilder();
		}

		public B withFileOwner(final String fileOwner) {
			this.fileOwner = fileOwner;
			return asBuilder();
		}

		public B withFileGroup(final String fileGroup) {
			this.fileGroup = fileGroup;
			return asBuilder();
		}
	}

	public static <B extends Builder<B>> B newBuilder() {
		return new Builder<B>().asBuilder();
	}

	private final String fileName;
	private final Advertiser advertiser;
	private final Object advertisement;

	private JobFileAppender(final String name, final Layout<? extends Serializable> layout, final Filter filter,
			final FileManager manager, final String filename, final boolean ignoreExceptions,
			final boolean immediateFlush, final Advertiser advertiser) {
		super(name, layout, filter, ignoreExceptions, immediateFlush, manager);
		// The advertised map starts from the layout's content format, manager entries then
		// override matching keys, and contentType and name are set last.
		if (advertiser != null) {
			final Map<String, String> configuration = new HashMap<>(layout.getContentFormat());
			configuration.putAll(manager.getContentFormat());
			configuration.put("contentType", layout.getContentType());
			configuration.put("name", name);
			advertisement = advertiser.advertise(configuration);
		} else {
			advertisement = null;
		}
		this.fileName = filename;
		this.advertiser = advertiser;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Stops this appender and withdraws its advertisement, if any.
	 */
	@Override
	public boolean stop(final long timeout, final TimeUnit timeUnit) {
		setStopping();
		// Passing false stops the stream manager without the superclass changing lifecycle state,
		// because this method sets stopping and stopped itself around the unadvertise step.
		super.stop(timeout, timeUnit, false);
		if (advertiser != null) {
			advertiser.unadvertise(advertisement);
		}
		setStopped();
		return true;
	}

	@Override
	public boolean isStarted() {
		return true;
	}

}
