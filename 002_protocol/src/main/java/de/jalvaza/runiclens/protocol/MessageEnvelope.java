/*
 * Carries one protocol message: version, ids, sender role, type, session, ordering and time
 * metadata, plus a payload kept as an untyped Gson JSON tree whose shape depends on messageType.
 */
package de.jalvaza.runiclens.protocol;

import com.google.gson.JsonElement;

public record MessageEnvelope(int protocolVersion, String messageId, ClientRole senderRole,
                              MessageType messageType, String clientId, String sessionId,
                              long sequence, long timestamp, JsonElement payload) {}
