/*
 * Declares an empty final class in this package with no members.
 */
package com.telbevan.frota;

public final class BdrSyncWorker$$ExternalSyntheticBackport0 {
}
