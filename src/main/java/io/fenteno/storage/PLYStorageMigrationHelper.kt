package io.fenteno.storage

import android.content.Context
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Migrates Fenteno JSON state files from `cacheDir/fenteno/` to `filesDir/fenteno/`.
 *
 * ## Recovery flow
 *
 * **Case A — old file exists and the new file exists and is not empty**
 * Delete the old copy; treat the new copy as canonical.
 *
 * **Case B — old file exists, new path empty**
 * Rename old → new.
 *
 * **Case C — old file exists, new path empty, rename fails** (e.g. cross-filesystem)
 * Copy to a `.tmp` sibling, rename it over the target, then delete the old file.
 * If the copy/rename fails, the failure is logged, the old file is kept and the next launch retries.
 *
 * **Case D — old file doesn't exist**
 * Nothing to do.
 */
internal object PLYStorageMigrationHelper {

    /**
     * Both names are equal, so only the parent directory (cache vs files) changes.
     */
    private const val SOURCE_SUBDIR = "fenteno"
    private const val TARGET_SUBDIR = "fenteno"

    /** JSON state files moved by the migration. */
    val FILES_TO_MIGRATE = listOf(
        "user_data.json",
        "user_purchases.json",
        "user_subscriptions_storage.json",
        "user_active_subscriptions.json",
        "content_ids.json",
    )

    /**
     * Migrates all known state files from `context.cacheDir/fenteno/` to
     * `context.filesDir/fenteno/`. Safe to call on every launch: no-op when the old
     * directory doesn't exist. Runs on [Dispatchers.IO].
     */
    suspend fun migrateFromCacheDirIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        val sourceDir = File(context.cacheDir, SOURCE_SUBDIR)
        val targetDir = File(context.filesDir, TARGET_SUBDIR)
        // Returning here also skips the stale .tmp cleanup below.
        if (!sourceDir.exists()) return@withContext  // Case D: nothing to migrate.

        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        // Clean up any stale .tmp files left by a previous interrupted Case C migration.
        cleanUpStaleTempFiles(targetDir)

        // Each file gets its own try, so one failing file doesn't stop the rest.
        for (fileName in FILES_TO_MIGRATE) {
            val source = File(sourceDir, fileName)
            val target = File(targetDir, fileName)
            try {
                migrateFile(source, target)
            } catch (throwable: Throwable) {
                // Non-fatal: log and continue. The migration retries on next launch.
                PortHolder.loggerPort.w(
                    "Migration failed for $fileName, will retry on next launch.",
                    throwable
                )
            }
        }

        // Remove the source directory if it is now empty.
        if (sourceDir.exists() && sourceDir.list()?.isEmpty() == true) {
            // Only runs when nothing is left, so files outside FILES_TO_MIGRATE keep the directory
            // alive.
            sourceDir.delete()
        }
    }

    /**
     * Removes every .tmp file in targetDir, not just those named after FILES_TO_MIGRATE.
     */
    fun cleanUpStaleTempFiles(targetDir: File) {
        targetDir.listFiles()
            ?.filter { it.extension == "tmp" }
            ?.forEach { it.delete() }
    }

    fun migrateFile(source: File, target: File) {
        if (!source.exists()) return  // Case D: no old file.

        // A zero-length target counts as missing, so the old file is moved in instead of deleted.
        if (target.exists() && target.length() > 0) {
            // Case A: new copy is canonical; clean up the old one.
            source.delete()
            return
        }

        // Case B: try rename first.
        if (source.renameTo(target)) return

        // Case C: rename failed — copy to .tmp, rename over target, then delete source.
        val tmp = File(target.parent, target.name + ".tmp")
        try {
            source.copyTo(tmp, overwrite = true)
            // If this rename fails, the source is kept and the temp copy is removed below, so the
            // next launch retries.
            if (tmp.renameTo(target)) {
                source.delete()
            }
        } catch (throwable: Throwable) {
            PortHolder.loggerPort.w(
                "Migration failed for ${source.name}: ${throwable.message}",
                throwable
            )
        } finally {
            // Runs on success, rename failure and exception alike, so no .tmp is left behind.
            if (tmp.exists()) tmp.delete()
        }
    }
}
