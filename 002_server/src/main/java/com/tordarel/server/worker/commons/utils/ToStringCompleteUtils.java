package com.tordarel.server.worker.commons.utils;

public class ToStringCompleteUtils {
}
