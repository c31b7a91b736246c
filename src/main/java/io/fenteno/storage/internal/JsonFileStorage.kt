package io.fenteno.storage.internal

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

/**
 * Generic file-backed JSON I/O primitive.
 *
 * Single-file flavor — every I/O operation reads or writes `folder/fileName`
 * in full.
 *
 * ## API surface
 *
 * - [load] — read the file, return the decoded value or null. Optional
 *   `createIfMissing` flag creates the file first.
 * - [save] — serialize the result of `content()` to disk. Supports optional
 *   `awaitReady` gate and internal save-cancellation (a new save cancels a
 *   pending one).
 * - [ensureFileExists] — `launch`ed create-file-if-missing.
 * - [getFile], [hasFile] — file-level introspection helpers.
 *
 * ## Save cancellation
 *
 * [save] cancels any in-flight [saveJob] before launching its own coroutine.
 */
internal class JsonFileStorage<T> internal constructor(
    @Suppress("unused") val fileName: String,
    @Suppress("propertyName", "PropertyName") internal val json: Json,
    internal val serializer: KSerializer<T>,
    private val scope: CoroutineScope,
) {
    /** Lazily-resolved backing folder. Defers `File(context.filesDir, ...)` until first I/O. */
    private val folder: File by lazy {
        val fentenoDirectory = "fenteno"
        val context = PortHolder.storageDependencies.safeContext

        File(context?.filesDir, fentenoDirectory)
    }

    private var saveJob: Job? = null

    /**
     * Guards the write in [save] so two coroutines can't both
     * `FileOutputStream(file)` the same path. Does NOT block concurrent
     * reads — `load` stays parallel.
     */
    internal val writeLock = Any()

    @Throws(IOException::class)
    internal fun createFileIfMissing() {
        if (!folder.exists()) {
            folder.mkdirs()
        }

        if (!hasFile()) {
            getFile().createNewFile()
        }
    }

    internal fun getFile(): File = File(folder, fileName)

    /**
     * folder.list() returns null when the folder is absent, so this reads false instead of
     * throwing.
     */
    internal fun hasFile(): Boolean = folder.list()?.toList()?.contains(fileName) == true

    /** Fire-and-forget file bootstrap; skipped while storage dependencies aren't initialized. */
    fun ensureFileExists() {
        scope.launch(Dispatchers.IO) {
            // This check must come before touching folder, because the lazy folder caches whatever
            // safeContext returns on first access.
            if (!PortHolder.storageDependencies.isInitialized()) {
                return@launch
            }

            runCatching { createFileIfMissing() }
                .onFailure { error ->
                    PortHolder.loggerPort.log(
                        message = error.message ?: "Creating $fileName failed",
                        throwable = error,
                        logLevel = LogLevel.INFO,
                    )
                }
        }
    }

    /** Read + decode on `Dispatchers.IO`. Returns `null` when file is absent or blank, or on failure. */
    suspend fun load(createIfMissing: Boolean = false): T? = withContext(Dispatchers.IO) {
        runCatching {
            if (createIfMissing) {
                createFileIfMissing()
            }

            if (!hasFile()) {
                return@withContext null
            }

            FileInputStream(getFile()).use { inputStream ->
                val text = String(inputStream.readBytes(), Charsets.UTF_8)
                // A blank file, such as one just made by createFileIfMissing, yields null instead
                // of a decode error.
                return@use text.takeIf { it.isNotBlank() }?.let { json.decodeFromString(serializer, it) }
            }
        }.getOrElse { error ->
            PortHolder.loggerPort.internalLog(
                message = error.message ?: "Read $fileName failed",
                throwable = error,
                level = LogLevel.INFO,
            )
            // Missing folders, I/O errors and malformed JSON all collapse to null here, so callers
            // cannot tell them apart.
            null
        }
    }

    /**
     * Persist `content()` onto disk. The optional `awaitReady` gate is
     * awaited before writing. Cancels any prior in-flight save before
     * launching.
     *
     * Returns the launched `Job`.
     */
    fun save(
        awaitReady: (suspend () -> Unit)? = null,
        content: () -> T,
    ): Job {
        // Cancellation is cooperative, so a save already inside the write block still runs to
        // completion.
        saveJob?.cancel()
        return scope.launch(Dispatchers.IO) {
            awaitReady?.invoke()
            // This skips the write when a newer save cancelled this one while awaitReady was
            // pending.
            if (!isActive) return@launch
            runCatching {
                // Writes are serialized because a cancelled save may still be writing when its
                // replacement starts.
                synchronized(writeLock) {
                    // Opening the file truncates it first, and a missing folder makes this throw,
                    // which is logged below.
                    FileOutputStream(getFile()).use {
                        // content() runs at write time, under the lock, so the state written is
                        // the state at that moment, not when save was called.
                        json.encodeToStream(serializer, content(), it)
                    }
                }
            }.onFailure { error ->
                PortHolder.loggerPort.internalLog(
                    message = error.message ?: "Saving $fileName failed",
                    throwable = error,
                    level = LogLevel.ERROR,
                )
            }
        }.also { saveJob = it }
    }

}
