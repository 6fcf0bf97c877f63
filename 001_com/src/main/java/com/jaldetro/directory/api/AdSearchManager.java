package com.jaldetro.directory.api;

/**
 * Directory searches that are not tied to one user or group.
 */
public interface AdSearchManager {
}
