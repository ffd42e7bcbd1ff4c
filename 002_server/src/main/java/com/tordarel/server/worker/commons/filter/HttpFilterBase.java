package com.tordarel.server.worker.commons.filter;

public class HttpFilterBase implements javax.servlet.Filter {
}
