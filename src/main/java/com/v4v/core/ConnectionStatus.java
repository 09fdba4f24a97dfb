/*
 * OpenVPNService turns a process state name into one of these by prefixing it with LEVEL_.
 */
package com.v4v.core;

/**
 * Levels of the VPN connection; LaunchVPN reads them by name.
 */
public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT
}
