/*
 * Exposes fetchActivationStatus for a token as a suspend function, returning its result unchanged.
 */
package com.zenribex.ui.screens

internal suspend fun fetchActivationStatusSuspend(token: String): ActivationStatus = fetchActivationStatus(token)
