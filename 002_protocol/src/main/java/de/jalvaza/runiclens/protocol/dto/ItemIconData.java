/*
 * Returns an item icon as Base64 PNG with its size and whether it was found.
 */
package de.jalvaza.runiclens.protocol.dto;

public record ItemIconData(String libraryKey, String resourcePackHash, String iconHash, String pngBase64, int width, int height, boolean found) {}
