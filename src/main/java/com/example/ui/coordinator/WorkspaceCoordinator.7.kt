package com.example.ui.coordinator

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class WorkspaceCoordinator(
    private val context: Context,
    private val contentStore: ContentStore,
    private val identityCoordinator: IdentitySecurityCoordinator,
    private val pushNotificationManager: PushNotificationManager
) {

    private val creatorSubaccountCode = MutableStateFlow<String?>(null)

    private val creatorBankName = MutableStateFlow<String?>(null)

    private val creatorAccountNumber = MutableStateFlow<String?>(null)

    private val creatorAccountName = MutableStateFlow<String?>(null)

    private val creatorDmcaAccepted = MutableStateFlow(false)

    private val marketplacePrefs: SharedPreferences = context.getSharedPreferences("marketplace_prefs", Context.MODE_PRIVATE)

    /**
     * Runs the lookup on the IO dispatcher so callers may invoke it from the main thread.
     */
    suspend fun resolveNigerianBankAccount(bankCode: String, accountNumber: String): Result<String> = withContext(Dispatchers.IO) {
        resolveNigerianBankAccountRequest(bankCode, accountNumber)
    }

    suspend fun createAndLinkPaystackSubaccount(
        bankName: String,
        bankCode: String,
        accountNumber: String,
        accountName: String
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val backendUrl = "${serviceUrl("creator_url", "https://creator-api.example")}/api/creator/subaccount"
            val user = identityCoordinator.userAuthState.value.user
            val uid = user?.uid ?: ""
            val email = user?.email ?: ""

            val bodyJson = JSONObject().apply {
                put("account_number", accountNumber.trim())
                put("bank_code", bankCode.trim())
                put("bank_name", bankName.trim())
                put("account_name", accountName.trim())
                put("uid", uid)
                put("email", email)
                put("percentage_charge", 25.0)
            }

            val url = URL(backendUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Each timeout is 15000 ms, so one call can wait up to about 30 seconds.
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")

            // The stream is closed here so the whole UTF-8 body is sent before responseCode is
            // read.
            conn.outputStream.use { os ->
                val inputBytes = bodyJson.toString().toByteArray(Charsets.UTF_8)
                os.write(inputBytes)
            }

            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null; the body then reads as an
            // empty string.
            val responseStream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = responseStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            // An empty or non-JSON body makes this throw, so such responses end in the catch below
            // and come back as a failure.
            val resJson = JSONObject(responseText)
            val success = resJson.optBoolean("success", false)

            // Either a true "success" flag or a 2xx status counts as accepted, but a subaccount
            // code must still be present before anything is saved.
            if (success || code in 200..299) {
                val subCode = resJson.optString("subaccount_code")
                // Falls back to the caller's account name when the response gives none.
                val verifiedName = resJson.optString("account_name", accountName)
                
                if (subCode.isNotBlank()) {
                    saveCreatorPaystackAccount(bankName, accountNumber, verifiedName, subCode)
                    return@withContext Result.success(subCode)
                } else {
                    val msg = resJson.optString("message", "Failed to create Paystack subaccount.")
                    return@withContext Result.failure(Exception(msg))
                }
            } else {
                val msg = resJson.optString("message", "Failed to create Paystack subaccount.")
                return@withContext Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e("WorkspaceCoordinator", "Error creating subaccount", e)
            return@withContext Result.failure(e)
        }
    }

    /**
     * In-memory flows update at once; apply() persists the same values asynchronously.
     */
    fun saveCreatorPaystackAccount(bankName: String, accountNumber: String, accountName: String, subaccountCode: String) {
        creatorBankName.value = bankName
        creatorAccountNumber.value = accountNumber
        creatorAccountName.value = accountName
        creatorSubaccountCode.value = subaccountCode

        marketplacePrefs.edit()
            .putString("creator_bank_name", bankName)
            .putString("creator_account_number", accountNumber)
            .putString("creator_account_name", accountName)
            .putString("creator_subaccount_code", subaccountCode)
            .apply()
    }

    fun setCreatorDmcaAccepted(accepted: Boolean) {
        creatorDmcaAccepted.value = accepted
        marketplacePrefs.edit().putBoolean("creator_dmca_accepted", accepted).apply()
    }
}
