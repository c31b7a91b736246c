package io.fenteno.models

import kotlinx.serialization.Serializable

/** The value type of a custom user property defined in the configuration. */
@Serializable
enum class PLYCustomPropertyDataType { string, date, float, int, bool }
