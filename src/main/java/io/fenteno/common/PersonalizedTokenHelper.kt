package io.fenteno.common

import io.fenteno.ext.PLYLogger

import java.util.concurrent.CancellationException

/**
 * Detects `{{…}}` tags in a personalization string and delegates only those whose
 * namespace matches `user.x` to [LiquidParser]. All other tags stay
 * verbatim in the output so eg `{{run_insights.winrate}}` survives.
 *
 * Tag classification:
 *  - `{{user.x}}` with any non-empty suffix → Liquid-delegable
 *  - `{{user.x | filter}}` with any non-empty suffix →
 *    Liquid-delegable (filter chain is applied)
 *  - `{{user}}` / `{{shadowed_key}}` / `{{run_insights.x}}` / `{{username}}` → verbatim
 */
internal object PersonalizedTokenHelper {
    private const val OPEN = "{{"
    private const val CLOSE = "}}"

    private val LIQUID_NAMESPACES = setOf("user")

    /**
     * Matches `{{…}}` anywhere in the input. Non-greedy so adjacent
     * tags don't merge.
     */
    private val TAG_REGEX = Regex(Regex.escape(OPEN) + "[\\s\\S]*?" + Regex.escape(CLOSE))

    /**
     * Splits the inner content before the first non-escaped `|` that sits
     * outside any `"…"` string literal. This is the base token a Liquid
     * filter chain attaches to; everything to the right is filters.
     *
     * Examples:
     *  - `"user.first_name"`                                → `user.first_name`
     *  - `"user.first_name | default: \"Guest\""`           → `user.first_name`
     *  - `"user | append: \"a|b\""`                         → `user`
     *  - `"user.first_name | default: x | upcase"`          → `user.first_name`
     */
    private fun baseTokenBeforePipe(inner: String): String {
        var i = 0
        var inQuotes = false
        var escaped = false
        while (i < inner.length) {
            val c = inner[i]
            when {
                escaped -> escaped = false
                // A backslash consumes the next character, so an escaped quote does not toggle
                // quoting and an escaped pipe does not split.
                c == '\\' -> escaped = true
                c == '"' -> inQuotes = !inQuotes
                // If the quotes are unbalanced, no pipe splits the string and the whole inner
                // string becomes the base.
                !inQuotes && c == '|' -> return inner.substring(0, i)
            }
            i++
        }
        return inner
    }

    private fun isLiquidNamespaced(inner: String): Boolean {
        val base = baseTokenBeforePipe(inner).trim()
        // For "user.first_name", ns is "user" and key is "first_name". For "user" alone, key is
        // empty, so the tag stays verbatim.
        val ns = base.substringBefore('.').trim()
        val key = base.substringAfter('.', missingDelimiterValue = "").trim()
        return ns in LIQUID_NAMESPACES && key.isNotEmpty()
    }

    fun parse(text: String, userAttributesContext: Map<String, Map<String, Any?>>): String {
        // If the text has no opening delimiter, regex matching is skipped.
        if (!text.contains(OPEN)) return text
        // On any failure the input is passed through verbatim.
        return try {
            val result = StringBuilder(text.length)
            var lastIndex = 0
            TAG_REGEX.findAll(text).forEach { match ->
                result.append(text, lastIndex, match.range.first)
                val inner = match.value
                    .substring(OPEN.length, match.value.length - CLOSE.length)
                    .trim()
                if (isLiquidNamespaced(inner)) {
                    // The tag is rebuilt from the trimmed inner text, so "{{ user.x }}" reaches
                    // LiquidParser as "{{user.x}}".
                    result.append(LiquidParser.render("$OPEN$inner$CLOSE", userAttributesContext))
                } else {
                    result.append(match.value)
                }
                // range.last is inclusive, so the next copy starts one past it.
                lastIndex = match.range.last + 1
            }
            if (lastIndex < text.length) {
                result.append(text, lastIndex, text.length)
            }
            result.toString()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            PLYLogger.e("PersonalizedTokenHelper failed", t)
            text
        }
    }
}
