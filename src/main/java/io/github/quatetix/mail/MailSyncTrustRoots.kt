/*
 * Returns a bound reference that calls roots on the given trust each time.
 */
package io.github.quatetix.mail

internal fun mailSyncTrustRoots(trust: AndroidTrust) = trust::roots
