/*
 * Immutable value: one XP gain, its activity and when it happened.
 */
package de.jalvaza.runiclens.protocol.dto;

public record XpGainObservation(String activity, long amount, long observedAt) {}
