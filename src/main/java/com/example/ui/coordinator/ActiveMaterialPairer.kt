/*
 * Bundles an optional material name with its library source into one Pair.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource

internal class ActiveMaterialPairer {
    fun invoke(name: String?, source: LibrarySource): Pair<String?, LibrarySource> {
        return Pair(name, source)
    }
}
