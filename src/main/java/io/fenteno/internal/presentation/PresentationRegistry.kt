package io.fenteno.internal.presentation

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.Presentation
import io.fenteno.views.flows.StepActionKey

internal object PresentationRegistry {

    private const val MAX_SIZE = 30

    // insertion-ordered: LinkedHashMap so we can evict the oldest entries first
    private val byRequestId = LinkedHashMap<String, Presentation>()
    /**
     * Values are requestIds, not presentations, so several step keys can share one entry and
     * resolve to whatever is currently stored under it.
     */
    private val byStepKey = LinkedHashMap<StepActionKey, String>()

    @Suppress("UNUSED")
    @Synchronized
    fun register(presentation: Presentation) {
        // remove first so a re-registered presentation moves to the newest position
        byRequestId.remove(presentation.requestId)
        byRequestId[presentation.requestId] = presentation
        evictIfNeeded()
    }

    @Suppress("UNUSED")
    @Synchronized
    fun registerStep(key: StepActionKey, presentation: Presentation) {
        // Register first so eviction runs before the step key is added; the new presentation is
        // newest and is never the one evicted.
        register(presentation)
        byStepKey[key] = presentation.requestId
    }

    /**
     * Evicts the oldest entries once [size] exceeds [MAX_SIZE].
     * Automatically called by [register] and [registerStep].
     */
    private fun evictIfNeeded() {
        val iterator = byRequestId.iterator()
        // With MAX_SIZE 30, the 31st distinct requestId evicts only the oldest entry.
        while (byRequestId.size > MAX_SIZE && iterator.hasNext()) {
            val oldest = iterator.next()
            iterator.remove()
            // Step keys have no cap of their own; dropping those pointing at the evicted requestId
            // keeps the index from growing.
            byStepKey.values.removeAll { it == oldest.key }
            PortHolder.loggerPort.internalLog("PresentationRegistry: evicted ${oldest.key} (size=${byRequestId.size})")
        }
    }

    /**
     * Resolves a presentation using the three-level cascade:
     * 1. **requestId** — direct match on [Presentation.requestId]
     * 2. **presentationId + placementId** — last registered matching both
     * 3. **presentationId** — last registered matching [Presentation.vendorId]
     */
    @Synchronized
    fun resolve(
        requestId: String?,
        presentationId: String?,
        placementId: String?
    ): Presentation? {
        requestId?.let { byRequestId[it]?.let { p -> return p } }
        if (presentationId != null && placementId != null) {
            // Because the map is insertion-ordered, lastOrNull returns the most recently
            // registered or re-registered match.
            byRequestId.values.lastOrNull { p ->
                p.vendorId == presentationId && p.placementVendorId == placementId
            }?.let { return it }
        }
        presentationId?.let { pid ->
            byRequestId.values.lastOrNull { p -> p.vendorId == pid }?.let { return it }
        }
        return null
    }

    @Synchronized
    fun resolve(requestId: String): Presentation? = byRequestId[requestId]

    @Suppress("UNUSED")
    @Synchronized
    fun resolveByStep(key: StepActionKey): Presentation? =
        byStepKey[key]?.let { byRequestId[it] }

    @Synchronized
    fun remove(requestId: String?, vendorId: String?, placementVendorId: String?) {
        var removed = false
        requestId?.let {
            removed = byRequestId.remove(it) != null
            if (removed) {
                byStepKey.values.removeAll { value -> value == it }
            }
        }
        // The vendorId fallback runs only when requestId is null or matched nothing; a null
        // placementVendorId removes every entry with that vendorId.
        if (!removed && vendorId != null) {
            // Keys are collected into a set first so the map is not changed while it is being
            // filtered.
            val keysToRemove = byRequestId.entries
                .filter { (_, p) ->
                    if (placementVendorId != null) {
                        p.vendorId == vendorId && p.placementVendorId == placementVendorId
                    } else {
                        p.vendorId == vendorId
                    }
                }
                .map { it.key }
                .toSet()
            keysToRemove.forEach { byRequestId.remove(it) }
            if (keysToRemove.isNotEmpty()) {
                byStepKey.values.removeAll { it in keysToRemove }
            }
        }
    }

    @Suppress("UNUSED")
    @Synchronized
    fun clear() {
        byRequestId.clear()
        byStepKey.clear()
    }

    /**
     * Wipes the flow-step → presentation index without touching the primary
     * (requestId → Presentation) storage. Presentations stay alive and are
     * still resolvable by requestId; only the per-step addressing for flow
     * actions is dropped.
     */
    @Suppress("UNUSED")
    @Synchronized
    fun clearStepIndex() {
        byStepKey.clear()
    }

    @Synchronized
    fun all(): List<Presentation> = byRequestId.values.toList()

    @Suppress("UNUSED")
    @Synchronized
    fun lastOrNull(): Presentation? = byRequestId.values.lastOrNull()

    @Suppress("UNUSED")
    @Synchronized
    fun size(): Int = byRequestId.size

    @Suppress("UNUSED")
    @Synchronized
    fun contains(requestId: String): Boolean = byRequestId.containsKey(requestId)
}
