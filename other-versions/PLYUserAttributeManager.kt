/*
 * Keeps typed user attributes in an in-memory list and mirrors them to a JSON file in a lazily
 * resolved folder. Setters go through saveAttribute, which checks the value's type against the
 * console's custom property of the same key, replaces any existing entry and schedules an IO
 * write. retrieveAttributes reads the file back, adds only keys not already in memory, and
 * rebuilds typed values from the stored type name. Changes to the list, reads of it and file
 * writes all synchronize on this object's monitor.
 */
package io.fenteno.managers

import android.os.Build
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYCustomPropertyDataType
import io.fenteno.network.PLYJsonProvider
import io.fenteno.views.toDate
import io.fenteno.views.toISO8601
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.Instant
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.internal.toImmutableList

/**
 * Coroutines run on Main plus a SupervisorJob, so one failed save or init job does not cancel the
 * others; close() cancels this job for all of them.
 */
internal object PLYUserAttributeManager : CoroutineScope {
    private var saveJob: Job? = null
    private var fileRead = false

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * type holds the runtime class's simple name, such as "String", "Integer", "Float", "Boolean",
     * "Date" or "Instant". retrieveProperAttributeValue matches on this name when reading the
     * file.
     */
    data class UserAttribute(
        val key: String,
        val value: Any,
        val type: String
    )

    /**
     * value is nullable because saveInFile writes null for any value type it cannot encode.
     */
    @Serializable
    internal data class UserAttributeJson(
        val key: String,
        val value: JsonPrimitive?,
        val type: String
    )

    private const val FILE_NAME = "user_attributes.json"

    internal val attributes = mutableListOf<UserAttribute>()
    private val folder by lazy {
        userAttributesFolder()
    }

    /**
     * Runs on first use of the object and creates the folder and an empty file off the main
     * thread; a failure is only logged, and saveAttributes creates the file again if it is
     * missing.
     */
    init {
        launch(Dispatchers.IO) {
            try {
                if (!folder.exists()) folder.mkdirs()
                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Creating $FILE_NAME in $folder failed", e, LogLevel.INFO)
            }
        }
    }

    internal fun attributes(): List<UserAttribute> = attributes.toImmutableList()

    /**
     * Returns null for a missing key, since let also runs on null; a stored Double is returned as
     * Float.
     */
    operator fun get(key: String): Any? {
        return attributes().firstOrNull { it.key == key }?.value.let {
            if (it is Double) it.toFloat() else it
        }
    }

    fun all(): Map<String, Any> {
        return attributes().associate { it.key to it.value }
    }

    /**
     * Keeps only keys defined as custom properties in the configuration, e.g. attributes {a, b}
     * with console keys {b} gives {b}.
     */
    internal fun allToSend(): Map<String, Any> {
        return all().filter { PLYManager.storage.configuration.customProperties.map { it.key }.contains(it.key) }
    }

    fun set(key: String, value: String) {
        saveAttribute(key, value)
    }

    fun set(key: String, value: Int) {
        saveAttribute(key, value)
    }

    fun set(key: String, value: Float) {
        saveAttribute(key, value)
    }

    fun set(key: String, value: Boolean) {
        saveAttribute(key, value)
    }

    fun set(key: String, value: Date) {
        saveAttribute(key, value)
    }

    fun set(key: String, value: Instant) {
        saveAttribute(key, value)
    }

    @Synchronized
    internal fun saveAttribute(key: String, value: Any) {

        // Advanced Targeting - Making sure type in console is compliant with type passed in code
        val existingType = PLYManager.storage.configuration.customProperties.firstOrNull { it.key == key }
        // Instant is recognised only on API 26+, so on older devices it gets null and fails any
        // console type check.
        val valueType: PLYCustomPropertyDataType? = when {
            (value is String) -> PLYCustomPropertyDataType.string
            (value is Date) -> PLYCustomPropertyDataType.date
            (value is Float) -> PLYCustomPropertyDataType.float
            (value is Int) -> PLYCustomPropertyDataType.int
            (value is Boolean) -> PLYCustomPropertyDataType.bool
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) -> PLYCustomPropertyDataType.date
            else -> null
        }
        // A key with no console property skips the check. Example: console type int with
        // set("age", "3") gives string, which does not match, so the call returns and the previous
        // value stays.
        existingType?.let {
            if (it.dataType != valueType) {
                PLYLogger.d("User attribute $key cannot be saved.\nReason: type ${it.dataType} in Fenteno Console when set with ${value::class.java}")
                return
            }
        }

        // Removing first means the index check below always finds no entry. A blank key still
        // loses any old entry but gets no new one.
        clear(key)
        if (key.isBlank()) return

        if (attributes().indexOfFirst { it.key == key } == -1) {
            // Advanced Targeting - Storing the attribute type along with its value
            PLYLogger.internalLog("Save attribute $key $value as ${value::class.java.simpleName}")
            attributes.add(UserAttribute(key, value, value::class.java.simpleName))
            saveAttributes()
        }

    }

    @Synchronized
    fun clearAll() {
        attributes.clear()
        saveAttributes()
    }

    @Synchronized
    fun clear(key: String) {
        // removeAll returns false when nothing matched, so clearing an absent key writes nothing.
        if (attributes.removeAll { it.key == key }) {
            saveAttributes()
        }
    }

    /**
     * A missing file, or a folder that cannot be listed, reads nothing. Read errors are logged,
     * and fileRead is set either way.
     */
    internal suspend fun retrieveAttributes() {
        withContext(Dispatchers.IO) {
            try {
                folder.list()?.let {
                    if (FILE_NAME in it) {
                        File(folder, FILE_NAME).inputStream().use { stream ->
                            readFromFile(stream)
                        }
                    }
                }
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Reading $FILE_NAME in $folder failed", e, LogLevel.ERROR)
            }
            fileRead = true
        }
    }

    // Advanced Targeting - Using the stored attribute type to restore typed values
    @Synchronized
    private fun readFromFile(stream: FileInputStream?) {
        if (stream == null) {
            return
        }
        // Malformed or empty JSON restores nothing; the caller's use block closes the stream.
        val fileAttributes = try {
            PLYJsonProvider.json.decodeFromStream<List<UserAttributeJson>>(stream)
        } catch (e: Exception) {
            emptyList()
        }

        // Values set before retrieval win over stale values in the file for the same key.
        val keysInMemory = attributes().map { it.key }
        val restoredAttributes = fileAttributes
            .filter { it.key !in keysInMemory }
            .mapNotNull {
                // A value that fails its type conversion, e.g. type "Integer" with content "abc",
                // comes back null and is dropped.
                val retrievedValue = retrieveProperAttributeValue(it)

                if (retrievedValue != null) {
                    UserAttribute(it.key, retrievedValue, it.type)
                } else {
                    null // skip attributes whose value could not be restored
                }
            }

        this.attributes.addAll(restoredAttributes)
    }

    private fun retrieveProperAttributeValue(attribute: UserAttributeJson): Any? {

        return when {
            attribute.type == "Date" -> attribute.value?.let { if (it.isString) toDate(it.content) ?: it else it }
            attribute.type == "String" -> attribute.value?.content
            // The names are compared with the boxed class names ("Boolean", "Integer", "Float"),
            // which are what saveAttribute stores.
            attribute.type == Boolean::class.javaObjectType.simpleName -> attribute.value?.booleanOrNull
            attribute.type == Int::class.javaObjectType.simpleName -> attribute.value?.intOrNull
            attribute.type == Float::class.javaObjectType.simpleName -> attribute.value?.floatOrNull
            // Below API 26 an "Instant" entry falls through to the last branch and comes back as
            // its string content. On API 26+, text that Instant.parse rejects is kept as a string.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && attribute.type == "Instant" -> attribute.value?.let {
                if (it.isString) {
                    try {
                        Instant.parse(it.content)
                    } catch (e: Exception) {
                        it.content
                    }
                } else {
                    it.content
                }
            }

            else -> attribute.value?.content
        }

    }

    internal fun saveAttributes() {
        // Cancelling the previous job collapses a burst of changes into fewer writes. The write
        // that runs serialises the list as it is when it runs, so the latest state reaches the
        // file.
        saveJob?.cancel()
        saveJob = launch(Dispatchers.IO) {
            try {
                if (!hasFile()) {
                    File(folder, FILE_NAME).createNewFile()
                }
                // outputStream() truncates the file, so each save rewrites the full list instead
                // of appending; truncating and writing share the lock, so two saves never write
                // over each other.
                synchronized(this@PLYUserAttributeManager) {
                    File(folder, FILE_NAME).outputStream().use {
                        saveInFile(it)
                    }
                }
            } catch (e: Exception) {
                PLYLogger.log(e.message ?: "Writing $FILE_NAME in $folder failed", e, LogLevel.ERROR)
            }
        }
    }

    @Synchronized
    private fun saveInFile(stream: FileOutputStream) {
        // Date is stored through toISO8601 and Instant through toString, whose ISO-8601 form
        // Instant.parse reads back. Any other type is stored with a null value, and readFromFile
        // drops it on the next load.
        val list = attributes().map {
            UserAttributeJson(
                it.key, when (it.value) {
                    is Date -> JsonPrimitive(toISO8601(it.value))
                    is String -> JsonPrimitive(it.value)
                    is Boolean -> JsonPrimitive(it.value)
                    is Int -> JsonPrimitive(it.value)
                    is Float -> JsonPrimitive(it.value)
                    else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.value is Instant) JsonPrimitive(
                        it.value.toString()
                    ) else null
                }, it.type
            )
        }
        // Encoding errors are logged, not thrown, after the output stream has already truncated
        // the file.
        try {
            PLYJsonProvider.json.encodeToStream(list, stream)
        } catch (e: Exception) {
            PLYLogger.internalLog(e.message ?: "Saving user attributes failed", e, LogLevel.ERROR)
        }
    }


    /**
     * Returns false when the folder cannot be listed, for example when it does not exist.
     */
    private fun hasFile() = folder.list()?.contains(FILE_NAME) == true

    internal fun close() {
        // After this, saves already launched are cancelled, and later launches in this scope never
        // run.
        job.cancel()
    }

}
