package io.github.quatetix.mail

/**
 * Returns a bound reference, so roots is read only when it is invoked.
 */
private fun mailSyncTrustRoots(trust: AndroidTrust) = trust::roots
