package com.tordarel.server.dbschema;

/**
 * {@link Exception} thrown by scheme update process during applying schema patches to server database.
 */
public class DbSchemaUpdateException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor.
	 * @param message
	 */
	public DbSchemaUpdateException(String message) {
		super(message);
	}

    /**
     * Constructor.
     * @param cause
     */
	public DbSchemaUpdateException(Throwable cause) {
		super(cause);
	}

    /**
     * Constructor.
     * @param message
     * @param cause
     */
	public DbSchemaUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
        
}
