package com.tordarel.server.dbschema;

public class DbPatches {
}
