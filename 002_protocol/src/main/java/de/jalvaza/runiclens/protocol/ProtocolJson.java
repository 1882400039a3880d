/*
 * Holds one shared Gson instance, with HTML escaping off, for encoding and decoding
 * MessageEnvelope JSON, and builds new outgoing envelopes. message stamps each envelope with the
 * current protocol version, a random UUID message id and the current UTC epoch milliseconds. It
 * also converts the payload object into a JSON tree.
 */
package de.jalvaza.runiclens.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.time.Clock;
import java.util.UUID;

public final class ProtocolJson {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ProtocolJson() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static String encode(MessageEnvelope message) {
        return GSON.toJson(message);
    }

    public static MessageEnvelope decode(String json) {
        return GSON.fromJson(json, MessageEnvelope.class);
    }

    public static MessageEnvelope message(
        ClientRole role,
        MessageType type,
        String clientId,
        String sessionId,
        long sequence,
        Object payload
    ) {
        // A null payload stays null; Gson's default settings then omit the payload field when the
        // envelope is encoded.
        JsonElement json = payload == null ? null : GSON.toJsonTree(payload);
        return new MessageEnvelope(
            ProtocolVersion.CURRENT,
            UUID.randomUUID().toString(),
            role,
            type,
            clientId,
            sessionId,
            sequence,
            Clock.systemUTC().millis(),
            json
        );
    }
}
