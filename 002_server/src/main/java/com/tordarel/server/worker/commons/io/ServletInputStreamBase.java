package com.tordarel.server.worker.commons.io;

public class ServletInputStreamBase extends javax.servlet.ServletInputStream {
}
