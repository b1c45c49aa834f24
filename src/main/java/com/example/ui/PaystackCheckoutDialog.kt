/*
 * Shows a full-screen Compose dialog that hosts a WebView running the Paystack inline checkout,
 * either for a subscription or for a one-time workspace purchase. The composable picks plan
 * details and a price from the amount and renders them into an HTML page. That page's script calls
 * PaystackPop.setup and opens the payment iframe shortly after it loads. Paystack's success and
 * close callbacks redirect to fixed https hosts, and the WebViewClient intercepts those and turns
 * them into onPaymentSuccess (at most once) or onDismiss. A title bar lets the user close the
 * dialog or open a hosted payment page in an external app.
 */
package com.example.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Locale

// Makes a value safe inside a quoted JavaScript string literal of an inline script
private fun String.escapeJs(): String = buildString {
    // Each character is mapped on its own, so one pass handles every case. For example, O'Neil
    // becomes O\'Neil. Angle brackets become unicode escapes so that a value containing </script>
    // cannot end the inline script block early.
    for (c in this@escapeJs) {
        when (c) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '<' -> append("\\u003C")
            '>' -> append("\\u003E")
            else -> append(c)
        }
    }
}

// Makes a value safe as HTML text
private fun String.escapeHtml(): String = this
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

/**
 * Every parameter is read while the HTML is built. The resulting page is handed to the WebView
 * only once, when the view is created.
 */
@Composable
fun PaystackCheckoutDialog(
    userEmail: String,
    userId: String = "",
    amountNgn: Double = 2030.46,
    publicKey: String,
    reference: String,
    planCode: String = "",
    isSubscription: Boolean = true,
    workspaceId: String = "",
    workspaceTitle: String = "",
    paymentPageUrl: String? = null,
    onDismiss: () -> Unit,
    onPaymentSuccess: (String) -> Unit,
) {
    val context = LocalContext.current
    // This flag is remembered across recompositions and guards onPaymentSuccess, so repeated
    // success redirects inside this dialog report only one payment.
    var isVerifiedSent by remember { mutableStateOf(false) }

    // A blank email falls back to a fixed address, so the script never receives an empty email
    // field.
    val safeEmail = userEmail.ifBlank { "customer@checkout.example" }
    // Only subscriptions carry a plan code. A one-time purchase gets an empty code, and the
    // templates below then emit no plan property and no plan_code field.
    val effectivePlanCode = if (isSubscription) {
        planCode.ifBlank {
            // The same 14000 threshold chooses the plan details below, so the plan code and the
            // displayed card agree. For example, 15000.0 gives the annual code and the default
            // 2030.46 gives the monthly code.
            if (amountNgn >= 14000.0) "PLN_ANNUAL_PLACEHOLDER" else "PLN_MONTHLY_PLACEHOLDER"
        }
    } else {
        ""
    }

    // For a workspace purchase, originalPrice is the charged amount itself. It is never shown,
    // because the struck-out price is rendered only for subscriptions.
    val planDetails = if (!isSubscription) {
        PaystackPlanDetails(
            title = workspaceTitle.ifBlank { "Study Workspace Unlock" },
            originalPrice = amountNgn,
            discountLabel = "ONE-TIME PAYMENT • LIFETIME ACCESS",
            defaultUrl = paymentPageUrl ?: "https://shop.example/pay/workspace",
        )
    } else if (amountNgn >= 14000.0) {
        // The annual card shows 24000.00 struck out above the amount actually charged.
        PaystackPlanDetails(
            title = "MBBS Annual Cloud Subscription",
            originalPrice = 24000.00,
            discountLabel = "SAVE ₦8,670 (36% OFF) • CHARGES INCLUDED",
            defaultUrl = "https://shop.example/pay/annual",
        )
    } else {
        PaystackPlanDetails(
            title = "MBBS Monthly Cloud Subscription",
            originalPrice = 3000.00,
            discountLabel = "POPULAR • CHARGES INCLUDED",
            defaultUrl = "https://shop.example/pay/monthly",
        )
    }

    val planTitle = planDetails.title
    val originalPrice = planDetails.originalPrice
    val discountLabel = planDetails.discountLabel
    // An explicit paymentPageUrl wins in every branch. Otherwise each branch supplies its own
    // default link for the browser button.
    val directUrl = paymentPageUrl ?: planDetails.defaultUrl

    // Paystack kobo: amount is in lowest denomination (kobo). 1 NGN = 100 kobo.
    val amountKobo = Math.round(amountNgn * 100.0)

    // When the payment is not a subscription, this is an empty string, so the card shows only the
    // charged price.
    val originalPriceHtml = if (isSubscription) {
        val originalPriceText = String.format(Locale.US, "%,.2f", originalPrice)
        "<div class=\"original-price\">₦$originalPriceText</div>"
    } else {
        ""
    }

    // The displayed price and the charged kobo amount both come from amountNgn. The kobo value is
    // rounded rather than truncated, so 2030.46 gives 203046 even if the floating product falls
    // just below it. Locale.US forces comma grouping and a dot decimal, so 24000.0 displays as
    // 24,000.00 on any device.
    val priceText = String.format(Locale.US, "%,.2f", amountNgn)

    // The page opens the iframe by itself 300 ms after load, and the button can reopen it.
    // Metadata repeats each identifier both as a custom field and as a plain key. Paystack's
    // callback and onClose do not talk to Kotlin directly; they navigate to sentinel https URLs,
    // and the WebViewClient below catches those URLs.
    val htmlContent = """
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <script src="https://js.paystack.co/v1/inline.js"></script>
            <style>
                body {
                    font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif;
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    justify-content: center;
                    min-height: 90vh;
                    margin: 0;
                    background-color: #f8fafc;
                    color: #0f172a;
                    text-align: center;
                    padding: 24px;
                }
                .card {
                    background: #ffffff;
                    border-radius: 16px;
                    padding: 24px;
                    box-shadow: 0 10px 25px -5px rgba(0, 0, 0, 0.1);
                    max-width: 360px;
                    width: 100%;
                }
                .badge {
                    background: #e0f2fe;
                    color: #0284c7;
                    font-size: 12px;
                    font-weight: 700;
                    padding: 4px 12px;
                    border-radius: 20px;
                    text-transform: uppercase;
                    display: inline-block;
                    margin-bottom: 8px;
                }
                .original-price {
                    text-decoration: line-through;
                    color: #94a3b8;
                    font-size: 16px;
                    margin-bottom: 2px;
                }
                .price { font-size: 34px; font-weight: 800; color: #09a5db; margin: 4px 0 8px 0; }
                .discount-tag {
                    background: #fef2f2;
                    color: #dc2626;
                    font-size: 11px;
                    font-weight: bold;
                    padding: 2px 8px;
                    border-radius: 6px;
                    display: inline-block;
                    margin-bottom: 12px;
                }
                .btn {
                    background-color: #09a5db;
                    color: white;
                    border: none;
                    padding: 16px 28px;
                    font-size: 16px;
                    font-weight: bold;
                    border-radius: 12px;
                    cursor: pointer;
                    width: 100%;
                    margin-top: 16px;
                    box-shadow: 0 4px 12px rgba(9, 165, 219, 0.3);
                }
            </style>
        </head>
        <body>
            <div class="card">
                <span class="badge">${planTitle.escapeHtml()}</span>
                $originalPriceHtml
                <div class="price">₦$priceText</div>
                <span class="discount-tag">$discountLabel</span>
                <p style="color: #64748b; font-size: 14px; margin-bottom: 20px;">
                    Secure Medical Checkout • Card, Bank Transfer, or USSD.
                </p>
                <button class="btn" onclick="payWithPaystack()">Proceed to Secure Payment</button>
            </div>

            <script>
                function payWithPaystack() {
                    var handler = PaystackPop.setup({
                        key: '${publicKey.escapeJs()}',
                        email: '${safeEmail.escapeJs()}',
                        amount: $amountKobo,
                        ref: '${reference.escapeJs()}',
                        currency: 'NGN',
                        channels: ['card', 'bank_transfer', 'ussd', 'qr', 'bank'],
                        ${if (isSubscription && effectivePlanCode.isNotBlank()) "plan: '${effectivePlanCode.escapeJs()}'," else ""}
                        metadata: {
                            custom_fields: [
                                { display_name: "UID", variable_name: "uid", value: "${userId.escapeJs()}" },
                                { display_name: "App", variable_name: "app", value: "MBBS" },
                                { display_name: "Flow Type", variable_name: "flow_type", value: "${if (isSubscription) "personal_vault_subscription" else "workspace_purchase"}" },
                                ${if (!isSubscription && workspaceId.isNotBlank()) "{ display_name: \"Workspace ID\", variable_name: \"workspace_id\", value: \"${workspaceId.escapeJs()}\" }," else ""}
                                ${if (isSubscription && effectivePlanCode.isNotBlank()) "{ display_name: \"Plan Code\", variable_name: \"plan_code\", value: \"${effectivePlanCode.escapeJs()}\" }" else ""}
                            ],
                            uid: '${userId.escapeJs()}',
                            app: 'MBBS',
                            flow_type: '${if (isSubscription) "personal_vault_subscription" else "workspace_purchase"}',
                            workspace_id: '${workspaceId.escapeJs()}',
                            plan_code: '${effectivePlanCode.escapeJs()}'
                        },
                        callback: function(response) {
                            window.location.href = 'https://paystack.success/?reference=' + response.reference;
                        },
                        onClose: function() {
                            window.location.href = 'https://paystack.cancel/';
                        }
                    });
                    handler.openIframe();
                }
                window.onload = function() {
                    setTimeout(payWithPaystack, 300);
                };
            </script>
        </body>
        </html>
    """.trimIndent()

    // Turning off the platform default width lets the Surface fill the screen. A back press or an
    // outside tap goes to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Custom Dialog Title Bar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the title column take the leftover width, which keeps the
                    // two icon buttons pinned to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Verified Medical Checkout",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        // This shows the reference passed in, not the one Paystack returns in the
                        // success redirect.
                        Text(
                            text = "Transaction Ref: $reference",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The browser flow runs outside the WebView, so a payment completed there
                        // never reaches onPaymentSuccess; only WebView navigations are
                        // intercepted.
                        IconButton(
                            onClick = {
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(directUrl))
                                context.startActivity(browserIntent)
                            }
                        ) {
                            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in Browser")
                        }
                        // The test tag lets UI tests find the close button.
                        IconButton(
                            onClick = onDismiss,
                            modifier = Modifier.testTag("paystack_dialog_close")
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "Close Checkout")
                        }
                    }
                }

                HorizontalDivider()

                // Embedded Fully Interactive WebView
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // JavaScript must be on for inline.js and the page script to run at
                            // all.
                            settings.javaScriptEnabled = true
                            // DOM storage lets scripts in the page use localStorage and
                            // sessionStorage.
                            settings.domStorageEnabled = true
                            // Together with the page's viewport meta tag, these settings fit the
                            // card to the WebView's width.
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            webViewClient = object : WebViewClient() {
                                // Returning true consumes a navigation so the WebView never loads
                                // it, while returning false lets it load normally.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    // A null request becomes an empty string, which parses to a
                                    // null host. That reduces to an empty host, so the navigation
                                    // falls through to the final return.
                                    val url = request?.url?.toString() ?: ""
                                    val uri = Uri.parse(url)
                                    // The host is lowercased so the checks match regardless of
                                    // case, for example PAYSTACK.SUCCESS.
                                    val host = uri.host?.lowercase(Locale.US) ?: ""
                                    // Both sentinel checks require https, so an http URL to the
                                    // same hosts is left to load normally.
                                    val isHttps = uri.scheme.equals("https", ignoreCase = true)
                                    if (isHttps && host == "paystack.success") {
                                        // Parse reference from url query params
                                        val verifiedRef = uri.getQueryParameter("reference") ?: reference
                                        // The flag is set before the callback runs, so a second
                                        // success redirect that arrives while the caller is
                                        // reacting is ignored.
                                        if (!isVerifiedSent) {
                                            isVerifiedSent = true
                                            onPaymentSuccess(verifiedRef)
                                        }
                                        // Success is consumed even when it was already reported,
                                        // so the sentinel host is never fetched.
                                        return true
                                    }
                                    if (isHttps && (host == "paystack.cancel" ||
                                            (host == "standard.paystack.co" && (uri.path ?: "").startsWith("/close")))) {
                                        onDismiss()
                                        return true
                                    }
                                    // Everything else, including Paystack's own checkout pages,
                                    // loads inside the WebView.
                                    return false
                                }
                            }
                            // The base URL gives the inline page an https origin on
                            // checkout.paystack.com. The factory runs only when the view is first
                            // created, so parameter changes in later recompositions do not reload
                            // the page.
                            loadDataWithBaseURL("https://checkout.paystack.com", htmlContent, "text/html", "UTF-8", null)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("paystack_webview")
                )
            }
        }
    }
}
