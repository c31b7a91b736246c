package io.fenteno.purchase

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.stubs.backend.StubBackend
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test-only helpers: start the SDK for a fresh user, show a paywall, and play Google Play's part. */
object PlayStore {
    val states = java.util.concurrent.CopyOnWriteArrayList<State>()
    private var following = false

    /** Starts the SDK against the stub backend for a new user; returns the user id. */
    fun start(mode: PLYRunningMode = PLYRunningMode.Full): Pair<StubBackend, String> {
        val backend = useBackend()
        // screens and alerts left by earlier tests go, so they no longer follow the store's states
        repeat(20) { PLYPresentationViewController.current?.purgeViewModelState() }
        while (alert() != null) alert()!!.dismiss()
        val user = "user-" + UUID.randomUUID()
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val before = backend.requests.size
        val events = backend.events.size
        NetworkLimitationInterceptor.lastRequest = null // starts follow each other faster than its limit
        val errors = mutableListOf<PLYError>()
        Fenteno { context(context); apiKey("key"); userId(user); runningMode(mode); onInitialized { errors += it } }
        // Full mode ends its start connecting billing, which Google Play answers "unavailable"
        waitFor { if (mode == PLYRunningMode.Full) "IN_APP_NOT_AVAILABLE" in backend.eventNames(events) else "GET /products" in backend.requests.drop(before) }
        check(errors.isEmpty()) { "start failed: $errors" }
        if (!following) fentenoScope.launch { Fenteno.purchaseState.collect { states += it } }.also { following = true }
        states.clear()
        return backend to user
    }

    /** Shows the stub's paywall embedded in an app activity; [outcomes] gets what its dismissal reports. */
    fun showPaywall(outcomes: MutableList<PLYPresentationOutcome>): PLYPresentationView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NetworkLimitationInterceptor.lastRequest = null // a test may show the same paywall again within the limit
        var loaded: PLYPresentationBase.Loaded? = null
        fentenoScope.launch { loaded = Fenteno.fetchAsyncPresentationInternal(PLYPresentationRequest(placementId = "paywall")) as PLYPresentationBase.Loaded }
        waitFor { loaded != null }
        val view = loaded!!.buildView(activity) { outcomes += it }!!
        activity.setContentView(view)
        waitFor { view.find("Close") != null }
        advance(1100) // the view model follows the store state one second after it opened
        return view
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** The SDK's alert on screen, if any (other hosts' dialogs may be left from other tests). */
    fun alert(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it is androidx.appcompat.app.AlertDialog && it.isShowing }

    /** Waits for a new alert, returns its message and closes it. */
    fun nextAlert(): String {
        waitFor { alert() != null }
        val dialog: Dialog = alert()!!
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.dismiss()
        waitFor { true }
        return message
    }

    /** A purchase as Google Play would report it (state 0: purchased, 4: pending). */
    fun storePurchase(productId: String, token: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.$token","packageName":"io.fenteno","productIds":["$productId"],"purchaseTime":1700000000000,"purchaseState":$state,"purchaseToken":"$token","quantity":1,"acknowledged":false}""",
        "signature",
    )

    /** What Google Play's purchase sheet answers, fed to billing's PurchasesUpdatedListener. */
    fun storeAnswers(code: Int, vararg purchases: Purchase) = PLYManager.billing!!.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage("store says $code").build(),
        purchases.toMutableList(),
    )

    fun storeSells(productId: String, token: String) = storeAnswers(BillingResponseCode.OK, storePurchase(productId, token))
}

/** Names of the events the backend received after the first [from]. */
fun StubBackend.eventNames(from: Int = 0) = events.drop(from).map { it["name"].toString().trim('"') }
