/*
 * Hands an accepted client socket, the bundle items, the quiz JSON callback and the optional exam
 * config to the manager's connection handler.
 */
package com.example.sync

import com.example.classexam.ClassExam
import java.net.Socket

internal suspend fun runBundleClient(
    manager: WirelessSyncManager,
    clientSocket: Socket,
    items: List<BundleItem>,
    onGetQuizJson: suspend (List<BundleItem>) -> String?,
    examConfig: ClassExam?
) {
    manager.handleClientConnection(
        clientSocket,
        items,
        onGetQuizJson,
        examConfig
    )
}
