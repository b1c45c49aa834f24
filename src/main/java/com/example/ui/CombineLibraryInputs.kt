/*
 * Packs the four library inputs into the nested Triple that emitUnifiedMaterials destructures.
 */
package com.example.ui

import com.example.data.LibrarySource

internal fun combineLibraryInputs(
    source: LibrarySource,
    showHidden: Boolean,
    search: String,
    sort: SortOption
) = Triple(source, showHidden, search to sort)
