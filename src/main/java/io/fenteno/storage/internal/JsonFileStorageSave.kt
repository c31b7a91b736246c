package io.fenteno.storage.internal

import io.fenteno.internal.contracts.PortHolder

/**
 * Saves once storage is wired (the folder needs the context); before that the value stays in
 * memory and reaches the file with the first save after start. The folder is created if missing.
 */
internal fun <T> JsonFileStorage<T>.saveWhenReady(content: () -> T) {
    if (PortHolder.storageDependencies.isInitialized()) {
        save(awaitReady = { runCatching { createFileIfMissing() } }, content = content)
    }
}
