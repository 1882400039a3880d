/*
 * Describes an installation awaiting enrollment, with its player, first and last sighting, and
 * whether it came through the mod.
 */
package de.jalvaza.runiclens.protocol.dto;

public record EnrollmentCandidateView(
        String candidateId,
        String playerName,
        String installationId,
        long firstSeenAt,
        long lastSeenAt,
        String source
) {
    public EnrollmentCandidateView(String candidateId, String playerName, String installationId, long firstSeenAt, long lastSeenAt) {
        this(candidateId, playerName, installationId, firstSeenAt, lastSeenAt, "MOD");
    }

    /**
     * Normalises source to exactly LOOSE or MOD: "loose" in any letter case becomes LOOSE, and
     * anything else, null included, becomes MOD.
     */
    public EnrollmentCandidateView {
        source = "LOOSE".equalsIgnoreCase(source) ? "LOOSE" : "MOD";
    }

    public boolean hasMod() {
        return "MOD".equals(source);
    }
}
