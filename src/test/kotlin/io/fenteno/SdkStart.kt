package io.fenteno

import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Starts the SDK against the stub backend and returns once the start fetched the products. */
fun startSdk(mode: PLYRunningMode = PLYRunningMode.Observer, whileStarting: () -> Unit = {}) {
    val backend = useBackend()
    NetworkLimitationInterceptor.lastRequest = null // a new process: the last configuration call is not counted
    val fetched = backend.requests.count { it == "GET /products" }
    Fenteno { context(RuntimeEnvironment.getApplication()); apiKey("key"); runningMode(mode); onInitialized { throw it } }
    whileStarting()
    waitFor { backend.requests.count { it == "GET /products" } > fetched }
}

/** The result of an SDK call that runs on its background scope (nothing resumes on Main). */
fun <T> Deferred<T>.result(): T = runBlocking { await() }

/** The storage of user_data.json (filesDir/fenteno of the first context it saw in this JVM). */
private fun userDataStorage(): JsonFileStorage<*> = PLYUserDataStorage::class.java.getDeclaredField("file\$delegate")
    .apply { isAccessible = true }.get(PLYUserDataStorage).let { (it as Lazy<*>).value as JsonFileStorage<*> }

fun userDataFile(): File = userDataStorage().getFile()

/**
 * True once no save of user_data.json is pending: a pending one writes the memory of the moment it runs. A save
 * that a newer one cancelled after its ready check still writes: the SDK's cancelled jobs are waited for too.
 */
fun userDataSaved(): Boolean = JsonFileStorage::class.java.getDeclaredField("saveJob").apply { isAccessible = true }
    .get(userDataStorage()).let { (it as Job?)?.isActive != true } && fentenoScope.coroutineContext.job.children.none { it.isCancelled }
