/*
 * Renders two Compose dialogs for getting a workspace. The checkout dialog reads the user's auth
 * state and payment public key from the view model's state flows. It then picks one of two paths
 * by the tier price. A paid workspace offers either a separate Paystack checkout dialog or a
 * license key that the view model checks; a free one offers a single claim button that calls
 * purchaseWorkspace. Remembered local state holds the typed key, its error, a submitting flag and
 * whether checkout is open. Every success path shows a toast and then calls onDismiss. The second
 * dialog only asks the user to sign in and passes the button taps to its callbacks.
 */
package com.example.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.workspace.model.UnifiedWorkspace

// ─── Workspace Checkout Dialog ────────────────────────────────────────────────

@Composable
fun WorkspacePurchaseDialog(
    workspace: UnifiedWorkspace,
    viewModel: QuizViewModel,
    onDismiss: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes this dialog with the latest user.
    val userAuthState by viewModel.userAuthState.collectAsStateWithLifecycle()
    // Read here so it can be passed straight into the checkout dialog when that dialog opens.
    val paystackPublicKey by viewModel.paystackPublicKey.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This fallback label is only for display text; the checkout call below passes an empty string
    // when there is no signed-in email.
    val userEmail = userAuthState.user?.email ?: "Signed-in User"

    // Each remembered value lives across recompositions but resets once the dialog leaves
    // composition, so reopening starts with an empty key and no error.
    var activationKeyInput by remember { mutableStateOf("") }
    // Null means no error; a non-null message both turns the field red and supplies its supporting
    // text.
    var activationError by remember { mutableStateOf<String?>(null) }
    var isSubmittingKey by remember { mutableStateOf(false) }
    // Only opens and closes the checkout dialog; it is set by the pay button and cleared by that
    // dialog's dismiss and success callbacks.
    var showPaystackCheckout by remember { mutableStateOf(false) }

    // confirmButton is left empty because the actions sit in the text body, where they switch
    // between the paid and free layouts.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The tile colour, icon and tint all follow isOfficial, so official and community
                // workspaces look different in the header.
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = if (workspace.isOfficial) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.secondaryContainer
                    }
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            if (workspace.isOfficial) Icons.Filled.LocalHospital else Icons.Filled.School,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (workspace.isOfficial) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.secondary
                            }
                        )
                    }
                }
                // weight(1f) gives the title column whatever width the 44dp tile and the 10dp
                // spacing leave, so long titles wrap instead of pushing the tile out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(workspace.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("By ${workspace.authorName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The body column scrolls vertically, so a long description cannot push the action
                // buttons out of reach on small screens.
                Text(
                    workspace.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )

                // Price & Description Card
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f))
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Main Price Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Workspace Price:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                            // A zero price shows FREE. Any other value is printed raw after the
                            // naira sign, so a price of 2500 shows as ₦2500 with no thousands
                            // separator.
                            Text(
                                if (workspace.tier.priceNgn == 0L) "FREE" else "₦${workspace.tier.priceNgn}",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

                        // Bullet features
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2E7D32))
                            // Shows the display email, so a signed-out user sees the fallback
                            // label here instead of an address.
                            Text("Permanent lifetime access tied to: $userEmail", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2E7D32))
                            // One workspace id gets fixed marketing text. Every other id builds
                            // the line from the model's counts, so 120 questions and 40 flashcards
                            // give "Includes 120 Questions, 40 Cards & Docs".
                            Text(
                                if (workspace.id == "core_alder") {
                                    "Includes 15k+ Questions, 0 Cards & 150+ Documents"
                                } else {
                                    "Includes ${workspace.questionCount} Questions, ${workspace.flashcardCount} Cards & Docs"
                                },
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color(0xFF2E7D32))
                            Text("Offline mock exams & RAG semantic search", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                // For paid workspaces, show pay button and license key input
                if (workspace.tier.priceNgn > 0) {
                    // Reached only when priceNgn is above zero; a zero or negative price takes the
                    // free branch. The click only sets the flag, and the checkout dialog itself is
                    // composed at the end of the function.
                    Button(
                        onClick = { showPaystackCheckout = true },
                        modifier = Modifier.fillMaxWidth().testTag("workspace_paystack_pay_button"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Icon(Icons.Filled.Payment, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        // Repeats the same raw price as the header, so both show the same number.
                        Text("Proceed to Checkout (₦${workspace.tier.priceNgn})", fontWeight = FontWeight.Bold)
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                    Text("Enter License Key / Payment Code:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)

                    // Each edit clears the previous error, so an old "invalid key" message goes
                    // away as soon as the user starts fixing the input.
                    OutlinedTextField(
                        value = activationKeyInput,
                        onValueChange = {
                            activationKeyInput = it
                            activationError = null
                        },
                        modifier = Modifier.fillMaxWidth().testTag("workspace_license_input"),
                        label = { Text("Payment Code or License Key") },
                        placeholder = { Text("Enter your purchase key") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        isError = activationError != null,
                        supportingText = {
                            activationError?.let {
                                Text(it, color = MaterialTheme.colorScheme.error)
                            }
                        }
                    )

                    // The key is trimmed before the blank check, so input made only of spaces
                    // counts as empty and never reaches the view model.
                    FilledTonalButton(
                        onClick = {
                            val key = activationKeyInput.trim()
                            if (key.isBlank()) {
                                activationError = "Please enter your license key"
                            } else {
                                // The flag wraps the call, and enabled below reads it to decide
                                // whether the button can be pressed.
                                isSubmittingKey = true
                                // The result comes back as a Boolean from this call and decides
                                // whether the dialog closes or shows an error.
                                val success = viewModel.attemptPurchaseOrUnlockWorkspace(workspace, key)
                                isSubmittingKey = false
                                if (success) {
                                    // Uses the context captured from LocalContext while composing,
                                    // because the click handler runs outside composition.
                                    Toast.makeText(context, "${workspace.title} successfully unlocked!", Toast.LENGTH_LONG).show()
                                    // Closing goes through the caller's onDismiss, so the caller
                                    // decides whether this dialog disappears.
                                    onDismiss()
                                } else {
                                    // The typed key stays in the field so the user can correct it
                                    // rather than retype it.
                                    activationError = "Invalid key or code for this workspace."
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        enabled = !isSubmittingKey
                    ) {
                        Text("Verify Key and Unlock")
                    }
                } else {
                    // Free path
                    Button(
                        onClick = {
                            viewModel.purchaseWorkspace(workspace.id) { updatedProfile ->
                                Toast.makeText(context, "${workspace.title} added to your library!", Toast.LENGTH_SHORT).show()
                                // The updated profile passed to this callback is not read; the
                                // toast and onDismiss only run if the view model calls back.
                                onDismiss()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Claim Free Workspace Access", fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )

    // While the flag is true, the checkout dialog is composed alongside the purchase dialog
    // instead of replacing it, so dismissing checkout goes back to the key and pay options.
    if (showPaystackCheckout) {
        // The email and uid fall back to empty strings. The reference joins the workspace id with
        // the current time in milliseconds, so id abc at 1700000000000 gives
        // "ws_abc_1700000000000", which keeps references for the same workspace apart. The price
        // is converted to Double here but passed as the original Long to the completion call.
        PaystackCheckoutDialog(
            userEmail = userAuthState.user?.email ?: "",
            userId    = userAuthState.user?.uid ?: "",
            amountNgn = workspace.tier.priceNgn.toDouble(),
            publicKey = paystackPublicKey,
            reference = "ws_${workspace.id}_${System.currentTimeMillis()}",
            "",
            false,
            workspaceId = workspace.id,
            workspaceTitle = workspace.title,
            paymentPageUrl = workspace.paymentLink,
            onDismiss = { showPaystackCheckout = false },
            onPaymentSuccess = { ref ->
                showPaystackCheckout = false
                Toast.makeText(context, "Verifying your payment…", Toast.LENGTH_SHORT).show()
                viewModel.completeWorkspacePaystackPayment(
                    reference = ref,
                    workspaceId = workspace.id,
                    amountNgn = workspace.tier.priceNgn,
                    onSuccess = {
                        Toast.makeText(
                            context,
                            "${workspace.title} Unlocked Successfully!",
                            Toast.LENGTH_LONG
                        ).show()
                        onDismiss()
                    },
                    onError = { err ->
                        Toast.makeText(context, "Payment not confirmed yet: $err", Toast.LENGTH_LONG).show()
                    }
                )
            }
        )
    }
}

/**
 * A prompt with no state of its own: both buttons only call the callbacks, so signing in and
 * closing are left entirely to the caller.
 */
@Composable
fun SignInRequiredForPurchaseDialog(
    workspace: UnifiedWorkspace,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit
) {
    // Unlike the checkout dialog, the sign-in button sits in confirmButton because there is only
    // one action to offer.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(
                Icons.Filled.Payment,
                contentDescription = "Purchase Account Required",
                modifier = Modifier.size(32.dp),
                tint = Color(0xFF7B1FA2)
            )
        },
        title = {
            Text(
                text = "Sign In to Purchase",
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The workspace title is put into the message so the user can see which purchase
                // needs an account.
                Text(
                    text = "To purchase or unlock '${workspace.title}', please sign in with your Google account.",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only explanation text; this dialog does not check or change any account or
                // license state itself.
                Text(
                    text = "Signing in guarantees your lifetime license is permanently secured to your account and accessible across all your devices.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onSignIn,
                shape = RoundedCornerShape(10.dp)
            ) {
                // The label covers both signing in and switching accounts, because the same
                // onSignIn callback handles both.
                Text("Sign In / Switch Account")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    )
}
