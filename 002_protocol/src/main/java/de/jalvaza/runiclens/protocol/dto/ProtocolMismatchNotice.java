/*
 * Immutable value reporting a received and a required protocol number plus a message.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ProtocolMismatchNotice(int receivedProtocol, int requiredProtocol,
                                     String currentCaptureVersion, String message) {}
