package com.tordarel.server.dataservice.dataapp;

/**
 * Detail of a data application built from the configuration of its Data Service (REST) job.
 */
public class RestJobDetail extends DataAppDetail {
}
