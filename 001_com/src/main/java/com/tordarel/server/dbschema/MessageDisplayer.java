package com.tordarel.server.dbschema;

public interface MessageDisplayer {
}
