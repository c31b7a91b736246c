package io.fenteno.ext

/** What a screen's purchase flow ended with. */
enum class PLYProductViewResult { PURCHASED, RESTORED }
