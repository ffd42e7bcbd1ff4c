package com.tordarel.server.facade.api.listing;

public enum Relation {
	EQUALS
}
