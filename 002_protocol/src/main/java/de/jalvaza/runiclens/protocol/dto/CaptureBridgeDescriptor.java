/*
 * Holds the schema version, host, port, secret, process id and start time of a capture bridge.
 */
package de.jalvaza.runiclens.protocol.dto;

public record CaptureBridgeDescriptor(int schemaVersion, String host, int port, String secret, long processId, long startedAt) {}
