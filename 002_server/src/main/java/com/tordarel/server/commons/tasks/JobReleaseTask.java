package com.tordarel.server.commons.tasks;

public class JobReleaseTask implements java.lang.Runnable {
}
