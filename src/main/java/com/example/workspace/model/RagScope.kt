package com.example.workspace.model

/**
 * Sealed, so a when over RagScope must cover Global, Isolated and Selected.
 */
sealed class RagScope {
    /** Chunks across the entire library. */
    object Global : RagScope()

    /** Chunks from a single workspace's materials only. */
    data class Isolated(val workspaceId: String) : RagScope()

    /** Chunks from a user-defined set of workspaces. */
    data class Selected(val workspaceIds: Set<String>) : RagScope()
}
