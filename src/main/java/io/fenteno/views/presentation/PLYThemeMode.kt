package io.fenteno.views.presentation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which colour variant presentations use: the system's night setting, or always light or dark. */
@Serializable
enum class PLYThemeMode {
    @SerialName("system") SYSTEM,
    @SerialName("light") LIGHT,
    @SerialName("dark") DARK,
}
