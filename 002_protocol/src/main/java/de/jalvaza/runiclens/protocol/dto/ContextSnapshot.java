/*
 * Groups a server id, world and profile into one context value.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ContextSnapshot(String serverId, String world, String profile) {}
