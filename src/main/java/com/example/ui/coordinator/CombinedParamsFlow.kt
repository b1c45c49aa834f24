/*
 * Each time this flow is collected, it combines the given flows and emits a CombinedParams holding
 * their latest values whenever any of them emits, once every flow has emitted at least once.
 */
package com.example.ui.coordinator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

internal class CombinedParamsFlow(private val flows: Array<Flow<Any?>>) : Flow<CombinedParams> {
    override suspend fun collect(collector: FlowCollector<CombinedParams>) {
        combineTransform(*flows, transform = CombinedParamsCollector()::invoke).collect(collector)
    }
}
