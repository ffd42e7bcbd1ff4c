/*
 * Streams a file, for example for a download response, and deletes it once the stream is closed.
 * applyHeaders sets the attachment file name and Content-Length from the values given at
 * construction, not from the file itself.
 */
package com.tordarel.server.api.common.rest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.input.ProxyInputStream;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

/**
 * Input stream over a file that deletes the file when closed.
 */
public class TempFileInputStream extends ProxyInputStream {
    private Path file;
    private long length;
    private String fileName;

    public TempFileInputStream(Path file, long length, String fileName) throws IOException {
        // The file is opened here, so it must exist when the stream is created.
        super(Files.newInputStream(file));
        this.file = file;
        this.length = length;
        this.fileName = fileName;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before deleting so no open handle remains on the file;
        // deleteIfExists does nothing if the file is already gone.
        super.close();
        Files.deleteIfExists(file);
    }

    public void applyHeaders(HttpHeaders headers) {
        headers.setContentDisposition(ContentDisposition.attachment().filename(getFileName()).build());
        headers.setContentLength(getLength());
    }

    public long getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }
}
