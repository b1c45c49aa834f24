package com.example.ui.coordinator

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WorkspaceCoordinator {
    suspend fun unpublishWorkspaceListing(
        workspaceId: String,
        onComplete: (Boolean, String) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        try {
            // Remove the Firestore listing; the outcome is only logged
            try {
                val firestore = FirebaseFirestore.getInstance()
                // delete() returns a Task that is not awaited here, so onComplete may run before
                // either listener fires.
                firestore.collection("marketplace_workspaces").document(workspaceId)
                    .delete()
                    .addOnSuccessListener {
                        Log.i("WorkspaceCoordinator", "Deleted $workspaceId from Firestore marketplace_workspaces")
                    }
                    .addOnFailureListener { fe ->
                        Log.w("WorkspaceCoordinator", "Firestore unpublish error: ${fe.message}")
                    }
            } catch (fe: Exception) {
                Log.w("WorkspaceCoordinator", "Firestore unpublish exception: ${fe.message}")
            }

            // Notify the worker backend; failures here do not fail the unpublish
            try {
                val workerUrl = "${serviceUrl("marketplace_url", "https://marketplace-worker.example")}/v1/marketplace/workspaces/$workspaceId/unpublish"
                
                val url = URL(workerUrl)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // Up to 10 s to connect and 12 s per read.
                connection.connectTimeout = 10000
                connection.readTimeout = 12000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")

                // Body is e.g. {"workspaceId":"abc"}, repeating the id already in the path.
                val postData = JSONObject().apply {
                    put("workspaceId", workspaceId)
                }.toString()

                // use closes the writer and the output stream, ending the body before the response
                // is read.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(postData)
                }

                // Reading responseCode sends the request and waits for the status; any status,
                // including errors, is only logged.
                val responseCode = connection.responseCode
                Log.i("WorkspaceCoordinator", "Worker unpublish returned HTTP $responseCode")
            } catch (we: Exception) {
                Log.w("WorkspaceCoordinator", "Worker unpublish notice: ${we.message}")
            }

            // Reports success whenever this point is reached, since each step catches its own
            // exceptions.
            withContext(Dispatchers.Main) {
                onComplete(true, "Unpublished successfully")
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                onComplete(false, e.message ?: "Failed to unpublish")
            }
        }
    }
}
