package com.tordarel.server.dao;

public interface SandboxProvider {
}
