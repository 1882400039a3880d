/*
 * Stateful filter that turns connection status events and periodic polls into user notices.
 * CONNECTED ends an outage, the first error of an outage may raise CONNECTION_LOST, and poll
 * raises CONTACT_HELP once an outage lasts five minutes, at most once every fifteen.
 */
package de.jalvaza.runiclens.mod.transport;

import java.util.EnumSet;

/** Deduplicates connection error notices and flags prolonged outages. */
public final class ConnectionStatusNoticeGate {
	public static final long HELP_DELAY_MS = 5L * 60L * 1000L;
	public static final long ERROR_COOLDOWN_MS = 15L * 60L * 1000L;

	private static final EnumSet<CaptureConnectionStatus> ERRORS = EnumSet.of(
			CaptureConnectionStatus.REJECTED,
			CaptureConnectionStatus.CONFIGURATION_ERROR,
			CaptureConnectionStatus.PROTOCOL_MISMATCH,
			CaptureConnectionStatus.ACCESS_REVOKED,
			CaptureConnectionStatus.TRANSMISSION_FAILED
	);

	/**
	 * Long.MIN_VALUE in these fields means never, or no outage running.
	 */
	private long disconnectedAt = Long.MIN_VALUE;
	private long lastConnectionLostNoticeAt = Long.MIN_VALUE;
	private long lastHelpNoticeAt = Long.MIN_VALUE;

	public Notice onStatus(CaptureConnectionStatus status, long observedAt) {
		if (status == CaptureConnectionStatus.CONNECTED) {
			resetOutage();
			return Notice.STATUS;
		}
		// Statuses that are neither connected nor errors pass through without touching the outage
		// state.
		if (!ERRORS.contains(status)) return Notice.STATUS;
		if (disconnectedAt == Long.MIN_VALUE) {
			disconnectedAt = observedAt;
			// The lost notice fires at most once per 15 minutes, even across outages, or again if
			// the clock went backwards. E.g. notice at 0 min, reconnect, error at 10 min gives
			// NONE; an error at 15 min gives CONNECTION_LOST.
			if (lastConnectionLostNoticeAt == Long.MIN_VALUE
					|| observedAt < lastConnectionLostNoticeAt
					|| observedAt - lastConnectionLostNoticeAt >= ERROR_COOLDOWN_MS) {
				lastConnectionLostNoticeAt = observedAt;
				return Notice.CONNECTION_LOST;
			}
		}
		// Later errors in the same outage stay silent.
		return Notice.NONE;
	}

	public Notice poll(long now) {
		if (disconnectedAt == Long.MIN_VALUE) return Notice.NONE;
		// Example: outage from 0 min; polls at 4 min give NONE, at 5 min CONTACT_HELP, at 10 min
		// NONE, at 20 min CONTACT_HELP again.
		if (now < disconnectedAt || now - disconnectedAt < HELP_DELAY_MS) return Notice.NONE;
		if (lastHelpNoticeAt != Long.MIN_VALUE
				&& now >= lastHelpNoticeAt
				&& now - lastHelpNoticeAt < ERROR_COOLDOWN_MS) return Notice.NONE;
		lastHelpNoticeAt = now;
		return Notice.CONTACT_HELP;
	}

	/**
	 * Only the outage start is cleared; both notice timestamps are kept, so the cooldowns carry
	 * over into the next outage.
	 */
	private void resetOutage() {
		disconnectedAt = Long.MIN_VALUE;
	}

	public enum Notice {
		NONE,
		STATUS,
		CONNECTION_LOST,
		CONTACT_HELP
	}
}
