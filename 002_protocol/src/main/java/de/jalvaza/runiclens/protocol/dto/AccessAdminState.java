/*
 * Bundles the lists an access admin view shows: approved players, pending enrollment candidates,
 * capture client versions and profile exceptions.
 */
package de.jalvaza.runiclens.protocol.dto;

import java.util.List;

public record AccessAdminState(
        List<String> approvedPlayers,
        List<EnrollmentCandidateView> pendingCandidates,
        List<CaptureClientVersionView> captureClients,
        List<CaptureProfileExceptionView> profileExceptions
) {
    /**
     * Replaces each null list with an empty one and copies the rest into unmodifiable lists, so
     * later changes to the caller's lists do not show through; List.copyOf throws on null
     * elements.
     */
    public AccessAdminState {
        approvedPlayers = approvedPlayers == null ? List.of() : List.copyOf(approvedPlayers);
        pendingCandidates = pendingCandidates == null ? List.of() : List.copyOf(pendingCandidates);
        captureClients = captureClients == null ? List.of() : List.copyOf(captureClients);
        profileExceptions = profileExceptions == null ? List.of() : List.copyOf(profileExceptions);
    }

    /**
     * Shorter forms pass empty lists for the lists they omit.
     */
    public AccessAdminState(
            List<String> approvedPlayers,
            List<EnrollmentCandidateView> pendingCandidates,
            List<CaptureClientVersionView> captureClients
    ) {
        this(approvedPlayers, pendingCandidates, captureClients, List.of());
    }

    public AccessAdminState(List<String> approvedPlayers, List<EnrollmentCandidateView> pendingCandidates) {
        this(approvedPlayers, pendingCandidates, List.of(), List.of());
    }
}
