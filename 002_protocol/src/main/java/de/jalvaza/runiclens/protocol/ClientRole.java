/*
 * Lists the sender roles that a MessageEnvelope can carry.
 */
package de.jalvaza.runiclens.protocol;

public enum ClientRole { MOD, UI, SERVER }
