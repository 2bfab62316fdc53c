/*
 * Exposes ObdenoService.retiredResponse as a function reference for refresh.
 */
package io.obdeno.core

import io.obdeno.core.models.ObdenoInitResponse

internal suspend fun refreshRetiredResponseRef(service: ObdenoService): () -> ObdenoInitResponse = service::retiredResponse
