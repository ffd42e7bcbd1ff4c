/*
 * Settings pushed to a worker that is already running: a flag that switches off the chunk
 * protocol, a nested chunk remote edge configuration, an OpenSSH config path and extra classpath
 * text. All are plain fields set through setters with no validation. Anything never set stays
 * null, false or zero.
 */
package com.tordarel.server.worker.commons.api;

import java.io.Serializable;

/**
 * Configuration to be set to already running worker instance.
 */
public class WorkerRunningConfiguration implements Serializable {
	
	private static final long SERIAL_VERSION = 1L;

	private boolean disableChunkProtocol;
	
	/**
	 * Stays null until setChunkRemoteEdgeConfig is called, so readers of getChunkRemoteEdgeConfig
	 * must handle null; nothing here ties it to disableChunkProtocol.
	 */
	private ChunkRemoteEdgeConfig chunkRemoteEdgeConfig;
	
	private String openSSHConfigPath;

	/**
	 * Kept as a single String, not a list of URLs; no parsing or splitting happens here.
	 */
	private String additionalClasspath;

	public String getAdditionalClasspath() {
		return additionalClasspath;
	}

	public void setAdditionalClasspath(String additionalClasspath) {
		this.additionalClasspath = additionalClasspath;
	}

	public ChunkRemoteEdgeConfig getChunkRemoteEdgeConfig() {
		return chunkRemoteEdgeConfig;
	}
	
	public void setChunkRemoteEdgeConfig(ChunkRemoteEdgeConfig chunkRemoteEdgeConfig) {
		this.chunkRemoteEdgeConfig = chunkRemoteEdgeConfig;
	}
	
	public boolean isDisableChunkProtocol() {
		return disableChunkProtocol;
	}

	public void setDisableChunkProtocol(boolean disableChunkProtocol) {
		this.disableChunkProtocol = disableChunkProtocol;
	}
	
	public String getOpenSSHConfigPath() {
		return openSSHConfigPath;
	}

	public void setOpenSSHConfigPath(String openSSHConfigPath) {
		this.openSSHConfigPath = openSSHConfigPath;
	}

	/**
	 * Groups the chunk transfer tuning values: a retry count, four timeouts, a chunk size and a
	 * certificate validation flag. Every int defaults to zero when unset, and no setter rejects
	 * negative or zero values.
	 */
	public static class ChunkRemoteEdgeConfig implements Serializable {

		private static final long SERIAL_VERSION = -5346730486072170750L;

		private int chunkReadRetries;
	
		private int connectTimeout;
		
		private int readTimeout;
		
		private int chunkWaitTimeout;
		
		private int handshakeTimeout;

		private int chunkSize;

		private boolean disableCertificateValidation;
		
		public int getChunkReadRetries() {
			return chunkReadRetries;
		}
		
		public void setChunkReadRetries(int chunkReadRetries) {
			this.chunkReadRetries = chunkReadRetries;
		}
		
		public int getConnectTimeout() {
			return connectTimeout;
		}
		
		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
		
		public int getReadTimeout() {
			return readTimeout;
		}
		
		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}
		
		public int getChunkWaitTimeout() {
			return chunkWaitTimeout;
		}
		
		public void setChunkWaitTimeout(int chunkWaitTimeout) {
			this.chunkWaitTimeout = chunkWaitTimeout;
		}
		
		public int getHandshakeTimeout() {
			return handshakeTimeout;
		}
		
		public void setHandshakeTimeout(int handshakeTimeout) {
			this.handshakeTimeout = handshakeTimeout;
		}
		
		public int getChunkSize() {
			return chunkSize;
		}
		
		public void setChunkSize(int chunkSize) {
			this.chunkSize = chunkSize;
		}
		
		public boolean isDisableCertificateValidation() {
			return disableCertificateValidation;
		}
		
		public void setDisableCertificateValidation(boolean disableCertificateValidation) {
			this.disableCertificateValidation = disableCertificateValidation;
		}
		
	}
	
}
