/*
 * Answers an enrollment request with acceptance, a code and a message.
 */
package de.jalvaza.runiclens.protocol.dto;

public record EnrollmentResponse(boolean accepted, String code, String message) {}
