/*
 * Status values of the capture connection; ConnectionStatusNoticeGate treats the last five as
 * errors.
 */
package de.jalvaza.runiclens.mod.transport;

public enum CaptureConnectionStatus {
	CANDIDATE_SUBMITTED,
	WAITING_FOR_APPROVAL,
	ACTIVATED,
	CONNECTED,
	REJECTED,
	CONFIGURATION_ERROR,
	PROTOCOL_MISMATCH,
	ACCESS_REVOKED,
	TRANSMISSION_FAILED
}
