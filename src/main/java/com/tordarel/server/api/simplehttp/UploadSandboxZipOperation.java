/*
 * Accepts a multipart upload carrying a sandbox name, a ZIP file and two boolean flags, and passes
 * the archive stream to the server facade, which unpacks it into that sandbox's storage. Only
 * handleUpload does any work; the plain handle is empty. Validation failures throw
 * IllegalArgumentException to the caller, and the stream is closed and the uploaded item deleted
 * in a finally block, so this cleanup runs even when the upload fails.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.persistent.Storage;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Uploads a ZIP archive into a sandbox.
 *
 */
public class UploadSandboxZipOperation extends AbstractOperation {

    public static final String UPLOAD_SANDBOX_ZIP = "upload_sandbox_zip";
    public static final String SANDBOX = "sandbox";
    public static final String ZIP_FILE = "zipFile";
    public static final String OVERWRITE_EXISTING = "overwriteExisting";
    public static final String DELETE_MISSING = "deleteMissing";


    /**
     * Construct new operation object.
     *
     * @param context spring's web application context
     */
    public UploadSandboxZipOperation(WebApplicationContext context) {
        // sandbox and zipFile are declared required, and both flags default to "false".
        super(context);
        // @formatter:off
        this.paramDefinitions = new OperationParameter[]{
                new OperationParameter(SANDBOX, true, null, "operation." + UPLOAD_SANDBOX_ZIP + ".param." + SANDBOX + ".desc"),
                new OperationParameter(ZIP_FILE, true, null, "operation." + UPLOAD_SANDBOX_ZIP + ".param." + ZIP_FILE + ".desc"),
                new OperationParameter(DELETE_MISSING, false, "false", "operation." + UPLOAD_SANDBOX_ZIP + ".param." + DELETE_MISSING + ".desc"),
                new OperationParameter(OVERWRITE_EXISTING, false, "false", "operation." + UPLOAD_SANDBOX_ZIP + ".param." + OVERWRITE_EXISTING + ".desc"),
        };
        // @formatter:on
    }

    /**
     * @see com.tordarel.server.api.simplehttp.AbstractOperation#handle(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.util.Map, java.lang.String)
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> parameters, String login) throws
        Exception {
    	// Not used
    }
    
	@Override
	public void handleUpload(List<FileItem> items, HttpServletRequest request, HttpServletResponse response, String login) throws Exception {
        // When the sandbox field is absent this is null, and null is then passed on to getStorage.
        String sandbox = getFormFieldValue(items, SANDBOX, (String) null);
        boolean overwriteExisting = getBooleanFormField(items, OVERWRITE_EXISTING, false);
        boolean deleteMissing = getBooleanFormField(items, DELETE_MISSING, false);
        FileItem zipFile = getFileItem(items, ZIP_FILE);
        
        // Both checks run before any stream is opened; an upload with zero bytes is rejected just
        // like a missing file.
        if (zipFile == null) {
        	throw new IllegalArgumentException("No zip file.");
        }
        if (zipFile.getSize() == 0) {
        	throw new IllegalArgumentException("No content of ZIP file.");
        }
        
        InputStream content = null;
        
        try {
        	String resultMessage;
        	
            // The stream is opened inside the try, so the finally block closes it on every path.
            content = zipFile.getInputStream();

            // upload and unzip
            Storage storage = serverFacade.getStorage(login, sandbox);
            
            // An unknown sandbox stops the request before anything is unpacked.
            if (storage == null) {
            	throw new IllegalArgumentException("No such sandbox: " + sandbox);
            }
            
            // Both flags are passed through unchanged; what overwriting and deleting mean is
            // decided inside the facade.
            serverFacade.uploadZipIntoSandbox(login, storage, content, overwriteExisting, deleteMissing);
            resultMessage = "Upload completed.";
            SimpleHttpServlet.createResponse(response, resultMessage);
        } finally {
        	// closeQuietly accepts null and swallows close errors, so this step works even if
        	// getInputStream failed, and the delete that follows still runs.
        	IOUtils.closeQuietly(content);
        	if (zipFile != null) {
        		zipFile.delete();
        	}
        }
    }

    /**
     * @see com.tordarel.server.api.simplehttp.AbstractOperation#getName()
     */
    @Override
    public String getName() {
        return UPLOAD_SANDBOX_ZIP;
    }

    /**
     * @see com.tordarel.server.api.simplehttp.AbstractOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "operation." + UPLOAD_SANDBOX_ZIP + ".desc";
    }
    
}
