package com.tordarel.server.facade.api.misc;

public interface TimestampedObject {
}
