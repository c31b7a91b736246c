package io.fenteno

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Starts the SDK against the stub backend and returns once the start fetched the products. */
fun startSdk(mode: PLYRunningMode = PLYRunningMode.Observer) {
    val backend = useBackend()
    NetworkLimitationInterceptor.lastRequest = null // a new process: the last configuration call is not counted
    val fetched = backend.requests.count { it == "GET /products" }
    Fenteno { context(RuntimeEnvironment.getApplication()); apiKey("key"); runningMode(mode); onInitialized { throw it } }
    waitFor { backend.requests.count { it == "GET /products" } > fetched }
}

/** The result of an SDK call that runs on its background scope (nothing resumes on Main). */
fun <T> Deferred<T>.result(): T = runBlocking { await() }

/** user_data.json where the SDK keeps it (filesDir/fenteno of the first context it saw in this JVM). */
fun userDataFile(): File = PLYUserDataStorage::class.java.getDeclaredField("file\$delegate")
    .apply { isAccessible = true }.get(PLYUserDataStorage).let { (it as Lazy<*>).value as JsonFileStorage<*> }.getFile()
