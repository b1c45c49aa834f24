/*
 * Passes an accepted client socket, the bundle items and the byte provider to the manager's
 * meddeck connection handler.
 */
package com.example.sync

import java.net.Socket

internal suspend fun runMeddeckClient(
    manager: WirelessSyncManager,
    clientSocket: Socket,
    items: List<BundleItem>,
    onGetMeddeckBytesProvider: suspend () -> ByteArray?
) {
    manager.handleMeddeckClientConnection(
        clientSocket,
        items,
        onGetMeddeckBytesProvider
    )
}
