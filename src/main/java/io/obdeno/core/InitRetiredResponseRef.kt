package io.obdeno.core

import io.obdeno.core.models.ObdenoInitResponse

/** Reference to retiredResponse used by init */
@Suppress("FunctionName")
private suspend fun `initRetiredResponseRef`(service: ObdenoService): () -> ObdenoInitResponse = service::retiredResponse
