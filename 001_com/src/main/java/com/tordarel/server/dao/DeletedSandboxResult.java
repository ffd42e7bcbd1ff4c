package com.tordarel.server.dao;

public class DeletedSandboxResult {
}
