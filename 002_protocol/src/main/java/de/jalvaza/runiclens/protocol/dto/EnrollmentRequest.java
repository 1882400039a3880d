/*
 * Asks to enroll a player installation with a token digest and invite code.
 */
package de.jalvaza.runiclens.protocol.dto;

public record EnrollmentRequest(String playerName, String installationId, String tokenSha256, String inviteCode) {}
