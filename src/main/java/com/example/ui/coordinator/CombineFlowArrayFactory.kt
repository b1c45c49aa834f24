/*
 * Builds a fresh array of nulls sized to the number of wrapped flows.
 */
package com.example.ui.coordinator

import kotlinx.coroutines.flow.Flow

internal class CombineFlowArrayFactory(private val flows: Array<out Flow<*>>) : () -> Array<Any?> {
            override fun invoke() = arrayOfNulls<Any?>(flows.size)
        }
