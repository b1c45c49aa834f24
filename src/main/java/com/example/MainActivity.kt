package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.example.ui.QuizApp
import com.example.ui.QuizViewModel
import com.example.ui.QuizViewModelFactory
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.launch

/**
 * The app's one activity: builds the view model, shows the root composable, hands files shared
 * into the app to the view model, and runs the Google Drive consent screen when the view model
 * asks for it.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: QuizViewModel by viewModels { QuizViewModelFactory(application) }

    // A granted consent fetches the Drive token and syncs; a refused one is dropped.
    private val driveConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) viewModel.onDriveConsentGranted() else viewModel.clearDriveConsentIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handleSharedFile(intent)
        lifecycleScope.launch {
            viewModel.getDriveConsentIntent().collect { consent -> consent?.let(driveConsent::launch) }
        }
        setContent { MyApplicationTheme { QuizApp(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSharedFile(intent)
    }

    // A document sent from another app's share sheet waits in the view model for the import dialog.
    private fun handleSharedFile(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return
        viewModel.handleIncomingSharedFile(this, uri, intent.type)
    }
}
