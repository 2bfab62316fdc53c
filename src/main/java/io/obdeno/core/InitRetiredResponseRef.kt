package io.obdeno.core

import io.obdeno.core.models.ObdenoInitResponse

/** Reference to retiredResponse used by init */
@Suppress("FunctionName")
internal suspend fun `initRetiredResponseRef`(service: ObdenoService): () -> ObdenoInitResponse = service::retiredResponse
