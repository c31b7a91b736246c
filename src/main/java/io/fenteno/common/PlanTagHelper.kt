package io.fenteno.common

import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.PLYPlan
import io.fenteno.storage.userData.PLYUserDataStorage

/**
 * Resolves the tags of a presentation text: plan tags `{{plan.<plan id or vendor id>.name}}` and
 * `{{plan.<id>.price}}` (the store's price) from the products, then `{{user.x}}` tags from the user
 * attributes (unless the user disallowed them). A plan tag whose plan or value is unknown, and any
 * other tag, stays as it is.
 */
object PlanTagHelper {
    private val PLAN_TAG = Regex("""\{\{\s*plan\.([^.{}\s]+)\.(name|price)\s*\}\}""")

    suspend fun parse(text: String): String {
        val plans = PLAN_TAG.findAll(text).map { it.groupValues[1] }.distinct()
            .associateWith { runCatching { Fenteno.plan(it) }.getOrNull() }
        val withPlans = PLAN_TAG.replace(text) { match ->
            plans[match.groupValues[1]]?.value(match.groupValues[2]) ?: match.value
        }
        val attributes = if (PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) {
            emptyMap()
        } else {
            PLYUserDataStorage.userAttributes
        }
        return PersonalizedTokenHelper.parse(withPlans, mapOf("user" to attributes))
    }

    private fun PLYPlan.value(field: String): String? = if (field == "name") name else localizedFullPrice()
}
