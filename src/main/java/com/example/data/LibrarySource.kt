/*
 * Two-valued tag separating core library content from workspace content.
 */
package com.example.data

enum class LibrarySource {
    CORE, 
    WORKSPACE  
}
