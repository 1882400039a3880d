/*
 * Transport contract for protocol envelopes; the defaults make enabling transmission a no-op and
 * send sendLatest and sendControl through plain send.
 */
package de.jalvaza.runiclens.mod.transport;

import de.jalvaza.runiclens.protocol.MessageEnvelope;

public interface ServerConnection extends AutoCloseable {
	default void setTransmissionEnabled(boolean enabled) {
	}

	void connect(String playerName);

	void send(MessageEnvelope message);

	default void sendLatest(MessageEnvelope message) {
		send(message);
	}

	default void sendControl(MessageEnvelope message) {
		send(message);
	}

	boolean isConnected();

	@Override
	void close();
}
