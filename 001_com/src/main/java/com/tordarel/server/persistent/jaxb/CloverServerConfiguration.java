package com.tordarel.server.persistent.jaxb;

public class CloverServerConfiguration {
}
