/*
 * Immutable XP totals over 5, 15 and 30 minute windows.
 */
package de.jalvaza.runiclens.protocol.dto;

public record XpWindowSummary(long last5Minutes, long last15Minutes, long last30Minutes) {}
