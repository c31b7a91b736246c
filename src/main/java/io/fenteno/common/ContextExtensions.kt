package io.fenteno.common

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.annotation.StringRes
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.PortHolder
import kotlinx.coroutines.CoroutineScope

/** The activity this context is or wraps, if any. */
fun Context.getActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

fun Context.isTV(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

@JvmName("isTVContext")
fun isTV(context: Context): Boolean = context.isTV()

/** A string of the SDK in the language the SDK runs in. */
fun Context.plyString(@StringRes id: Int): String {
    val configuration = Configuration(resources.configuration).apply { setLocale(PortHolder.networkConfiguration.language) }
    return createConfigurationContext(configuration).getString(id)
}

@JvmName("plyStringOf")
fun plyString(context: Context, @StringRes id: Int): String = context.plyString(id)

/** Opens a PDF in the app that views PDFs; logs when there is none. */
fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf")
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        PLYLogger.e("No app found to open the PDF $url", e)
    }
}

/** [fentenoScope], for callers that read it through a function. */
fun getFentenoScope(): CoroutineScope = fentenoScope
