package com.example.auth

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.security.LicenseSecurityManager
import com.example.security.SecureLicenseVault
import com.example.stubs.WorkerApiStandIn
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthAndPaystackManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val worker = WorkerApiStandIn()
    private lateinit var manager: AuthAndPaystackManager

    @Before fun setUp() {
        worker.start()
        // commit writes synchronously, so the worker URL is stored before the manager is
        // constructed on the next lines.
        app.getSharedPreferences("cloud_sync_prefs", 0).edit().putString("worker_url", worker.baseUrl).commit()
        // These properties are set for every test, and tearDown clears them, so a test that clears
        // one early affects only its own run.
        System.setProperty("stub.account.email", "ada@example.com")
        System.setProperty("stub.account.name", "Ada Student")
        manager = AuthAndPaystackManager(app)
    }

    @After fun tearDown() {
        manager.signOut()
        System.clearProperty("stub.account.email")
        System.clearProperty("stub.account.name")
        worker.stop()
    }

    /**
     * getOrThrow fails the test with the sign-in error. Idling the main looper runs posted work,
     * so the auth state is up to date afterwards.
     */
    private fun signIn() = runBlocking { manager.signInWithGoogle(app) }.getOrThrow().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test fun googleSignInReachesTheLocalAccountAndSignOutClearsIt() = runBlocking {
        val user = signIn()
        val state = manager.authState.value
        assertEquals("ada@example.com", state.user?.email)
        assertFalse(state.isAuthLoading)
        // The profile is read back from the users collection under the signed-in uid.
        val profile = FirebaseFirestore.getInstance().collection("users").document(user.uid).get().await()
        assertEquals("Ada Student", profile.getString("displayName"))
        assertNotNull(manager.getOrRefreshDriveToken())

        manager.signOut()
        // The looper is idled again so work posted by signOut lands before the user is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.authState.value.user)
    }

    @Test fun signInWithNoAccountOnTheDeviceFails() {
        // With the email property cleared before sign-in, the test expects a failed result, no
        // user and an auth error.
        System.clearProperty("stub.account.email")
        val result = runBlocking { manager.signInWithGoogle(app) }
        assertTrue(result.isFailure)
        assertNull(manager.authState.value.user)
        assertNotNull(manager.authState.value.authError)
    }

    @Test fun paymentVerificationIsAnsweredUnpaidAndTheStateStaysUnpaid() = runBlocking {
        val user = signIn()
        val result = manager.verifyPaymentWithBackend("MBBS_SUB_1_ABC123", user.uid, "ada@example.com", 2030.46, "MONTHLY")
        assertTrue(result.isFailure)
        val state = manager.authState.value
        assertFalse(state.isPaidInCloud)
        assertFalse(state.access.hasPersonalVault)
        assertEquals("NONE", state.planType)
    }

    @Test fun aWrongOrMalformedActivationKeyUnlocksNothing() {
        val device = "A1B2C3D4E5F60718"
        // Neither a prefixed value with a garbage signature nor a plain grouped key verifies for
        // this device id.
        assertFalse(LicenseSecurityManager.verifyActivationKey(device, "MC1-%%not-a-signature%%").first)
        assertFalse(LicenseSecurityManager.verifyActivationKey(device, "ABCD-EF01-2345").first)
        // Even stored in the vault, a wrong key is no activation for this device.
        SecureLicenseVault(app).saveActivation(device, "ABCD-EF01-2345", isOfficial = true)
        // The device id is set after the key is stored, so the manager's state is worked out with
        // that saved activation present.
        manager.updateActiveDeviceId(device)
        assertFalse(manager.authState.value.access.hasWorkspaceZeroOnThisDevice)
        assertFalse(manager.authState.value.isActivatedInCloud)
    }

    @Test fun entitlementRules() {
        // A fixed clock makes the expiry comparisons below deterministic.
        val now = 1_000_000L
        // Resolving for "ab12-cd34" while the grant below says "AB12CD34" checks that the binding
        // compares normalised ids.
        fun resolve(entitlements: Map<String, Any?>) =
            EntitlementResolver.resolve(EntitlementResolver.parse(entitlements), "ab12-cd34", false, now)
        fun grant(source: String, deviceId: String) =
            mapOf("version" to 3, "workspaceZero" to mapOf("active" to true, "source" to source, "deviceId" to deviceId))

        // Device binding: a grant counts here only when bound to this device's normalised id.
        assertTrue(resolve(grant("PURCHASE_7500", "AB12CD34")).hasWorkspaceZeroOnThisDevice)
        // A grant bound to another device gives no access here, but it is reported as held
        // elsewhere.
        val elsewhere = resolve(grant("PURCHASE_7500", "FFFF0000"))
        assertFalse(elsewhere.hasWorkspaceZeroOnThisDevice)
        assertTrue(elsewhere.workspaceZeroOnOtherDevice)
        // Transferable sources may move here; a legacy manual licence may not.
        assertTrue(elsewhere.canMoveWorkspaceZeroHere)
        // Even when bound elsewhere, a LEGACY_6K grant cannot be moved to this device.
        assertFalse(resolve(grant("LEGACY_6K", "FFFF0000")).canMoveWorkspaceZeroHere)
        // A subscription past its access window is expired and gives no personal vault.
        val expired = resolve(mapOf("version" to 3, "subscription" to
            mapOf("plan" to "MONTHLY", "status" to "ACTIVE", "currentPeriodEnd" to now - 1, "accessUntil" to now - 1)))
        // accessUntil is one millisecond before now, so the subscription is already expired.
        assertFalse(expired.hasPersonalVault)
        assertEquals("EXPIRED", expired.subscriptionStatus)
        // A ledger without a version is malformed and grants nothing.
        assertNull(EntitlementResolver.parse(mapOf("admin" to true)))
    }
}
