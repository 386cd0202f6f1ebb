/*
 * Initialization stages; CoreManager starts in PENDING.
 */
package app.core;

public enum InitState {
    PENDING,
    INITIALIZING,
    INITIALIZED,
    FAILED,
}
