/*
 * Immutable value holding a pet's id, name, type, level and active flag.
 */
package de.jalvaza.runiclens.protocol.dto;

public record PetSnapshot(String id, String name, String type, int level, boolean active) {}
