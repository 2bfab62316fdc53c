package io.obdeno.core

import io.obdeno.core.models.ObdenoInitResponse

/** Reference to retiredResponse used by init */
internal suspend fun initRetiredResponseRef(service: ObdenoService): () -> ObdenoInitResponse = service::retiredResponse
