/*
 * Shows a full-width card with a bold title and three numbered steps for getting a Gemini API key.
 * It takes no parameters and holds no state, so every caller shows the same text.
 */
package com.example.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// How to get a Gemini API key, shown above the key field wherever the key is set.
@Composable
fun GeminiApiKeyInstructionCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The 12dp padding and 4dp spacing keep the title and the small body steps together as one
        // compact block.
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Get a Gemini API key", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text("1. Open aistudio.google.com/apikey and sign in with your Google account.", style = MaterialTheme.typography.bodySmall)
            Text("2. Choose Create API key.", style = MaterialTheme.typography.bodySmall)
            Text("3. Copy the key and paste it below. Without a key the assistant works offline.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
