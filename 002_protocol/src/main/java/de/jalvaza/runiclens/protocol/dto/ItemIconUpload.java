/*
 * Sends an item icon as Base64 PNG with its size and hashes for a library item.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemIconUpload(String libraryKey, String resourcePackHash, String iconHash, String pngBase64, int width, int height) {}
