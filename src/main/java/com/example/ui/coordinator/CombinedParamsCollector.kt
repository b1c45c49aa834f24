/*
 * Wraps each array of latest upstream values in a CombinedParams and emits it.
 */
package com.example.ui.coordinator

import kotlinx.coroutines.flow.FlowCollector

internal class CombinedParamsCollector {
    suspend operator fun invoke(collector: FlowCollector<CombinedParams>, values: Array<Any?>) {
        collector.emit(CombinedParams(values))
    }
}
