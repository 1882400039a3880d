/*
 * Asks for the icon of a library item under a given resource pack hash.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemIconRequest(String libraryKey, String resourcePackHash) {}
