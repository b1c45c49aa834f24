/*
 * Groups an optional name, a list of names and a library source into one Triple.
 */
package com.example.ui.coordinator

import com.example.data.LibrarySource

internal class RawQuestionsTriple {
    fun invoke(name: String?, names: List<String>, source: LibrarySource): Triple<String?, List<String>, LibrarySource> {
        return Triple(name, names, source)
    }
}
