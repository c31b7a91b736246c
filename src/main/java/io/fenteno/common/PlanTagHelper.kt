package io.fenteno.common

import io.fenteno.internal.contracts.PortHolder
import io.fenteno.storage.userData.PLYUserDataStorage

/**
 * Resolves the tags of a presentation text: `{{user.x}}` tags from the user attributes (unless the
 * user disallowed them); other tags stay for the component that draws the text.
 */
object PlanTagHelper {
    suspend fun parse(text: String): String {
        val attributes = if (PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) {
            emptyMap()
        } else {
            PLYUserDataStorage.userAttributes
        }
        return PersonalizedTokenHelper.parse(text, mapOf("user" to attributes))
    }
}
