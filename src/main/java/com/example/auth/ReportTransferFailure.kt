package com.example.auth

/** Reports a failed license transfer to [onFailure], falling back to a default message. */
internal fun reportTransferFailure(onFailure: (String) -> Unit, e: Exception) {
    // A null exception message falls back to the fixed text, so the callback always gets a string.
    onFailure(e.message ?: "Failed to move your license to this device.")
}
