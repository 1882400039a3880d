/*
 * Immutable value holding a player's name, level, mana and health with their maxima.
 */
package de.jalvaza.runiclens.protocol.dto;

public record PlayerSnapshot(String name, int level, long mana, long maxMana, double health, double maxHealth) {}
