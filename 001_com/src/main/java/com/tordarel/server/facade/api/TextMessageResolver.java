package com.tordarel.server.facade.api;

public interface TextMessageResolver {
}
