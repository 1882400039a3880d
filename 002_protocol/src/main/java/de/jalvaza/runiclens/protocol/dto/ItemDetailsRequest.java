/*
 * Requests the details of one library item by its library key.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemDetailsRequest(String libraryKey) {}
