/*
 * Renders text templates by replacing each {{ ... }} tag with the result of an expression, copying
 * all other text unchanged. render finds the tags, evaluateExpression splits a tag on unquoted
 * pipes, evaluateValue resolves the first part, and applyFilter and executeFilter run each later
 * part in turn on the running string. Values are looked up by dotted path through nested maps in
 * the caller's context. Every value moves between steps as a String, so numeric filters parse
 * their input and arguments each time and print results through formatNumber.
 */
package io.fenteno.common

import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Minimal Liquid template engine supporting a subset of syntax and filters.
 */
object LiquidParser {

    /**
     * The two length constants must match the lengths of these delimiter strings, because render
     * uses them to step past each delimiter.
     */
    private const val TAG_START = "{{"
    private const val TAG_END = "}}"
    private const val TAG_START_LENGTH = 2
    private const val TAG_END_LENGTH = 2

    /**
     * The filter separator and argument separator only count when outside double quotes; the
     * scanners below check this.
     */
    private const val FILTER_SEPARATOR = '|'
    private const val FILTER_ARG_SEPARATOR = ':'

    /**
     * Reads the template left to right. The first "}}" after an opener closes the tag, even if it
     * sits inside a quoted literal, and tags cannot be nested. For example, "Hi {{ name | upcase
     * }}!" with name = "x" renders "Hi X!".
     */
    fun render(template: String, context: Map<String, Any?>): String {
        val result = StringBuilder()
        var index = 0

        while (index < template.length) {
            val tagStart = template.indexOf(TAG_START, index)
            if (tagStart < 0) {
                result.append(template.substring(index))
                break
            }

            result.append(template.substring(index, tagStart))

            val tagEnd = template.indexOf(TAG_END, tagStart + TAG_START_LENGTH)
            if (tagEnd < 0) {
                // Malformed tag, append remaining content and exit.
                result.append(template.substring(tagStart))
                break
            }

            val expression = template.substring(tagStart + TAG_START_LENGTH, tagEnd).trim()
            result.append(evaluateExpression(expression, context))

            // Resumes after the closing delimiter, so the expression text never reaches the
            // output.
            index = tagEnd + TAG_END_LENGTH
        }

        return result.toString()
    }

    /**
     * The first segment is the value, and each later segment is a filter applied in order. A null
     * at the end, such as a missing path with no default filter, renders as an empty string.
     */
    private fun evaluateExpression(expression: String, context: Map<String, Any?>): String {
        val segments = splitByFilterSeparator(expression)
        if (segments.isEmpty()) return ""

        val initialExpression = segments[0].trim()
        var currentValue: String? = evaluateValue(initialExpression, context)

        for (index in 1 until segments.size) {
            val filterExpression = segments[index].trim()
            currentValue = applyFilter(filterExpression, currentValue, context)
        }

        return currentValue ?: ""
    }

    /**
     * A leading quote marks a string literal. Text that parses as an Int or Double is passed
     * through as written, so "007" stays "007". Anything else is a context path, and a missing
     * path gives null.
     */
    private fun evaluateValue(token: String, context: Map<String, Any?>): String? {
        val trimmed = token.trim()
        if (trimmed.isEmpty()) return null

        return if (trimmed.startsWith("\"")) {
            parseStringLiteral(trimmed)
        } else if (trimmed.toIntOrNull() != null || trimmed.toDoubleOrNull() != null) {
            trimmed
        } else {
            resolvePath(context, trimmed)?.toString()
        }
    }

    /**
     * For "truncate: 10, \"..\"" the name is "truncate" and the arguments are "10" and "..". A
     * colon at index 0 leaves no name, so the whole segment becomes the name, matches no filter,
     * and passes the value through.
     */
    private fun applyFilter(
        filterExpression: String,
        currentValue: String?,
        context: Map<String, Any?>
    ): String? {
        val colonIndex = indexOfColonOutsideString(filterExpression)
        val filterName: String
        val arguments: List<String>

        if (colonIndex > 0) {
            filterName = filterExpression.take(colonIndex).trim()
            val argumentsPart = filterExpression.substring(colonIndex + 1).trim()
            arguments = parseFilterArguments(argumentsPart, context)
        } else {
            filterName = filterExpression.trim()
            arguments = emptyList()
        }

        return executeFilter(filterName, currentValue, arguments)
    }

    /**
     * Filter names match regardless of case. A null value becomes "" for every known filter except
     * default, which checks the original value. Collection filters such as join or map return the
     * string unchanged. first, last and size work on characters. An unknown name returns the value
     * as it is, which may be null.
     */
    private fun executeFilter(name: String, value: String?, args: List<String>): String? {
        val input = value ?: ""
        val lowerName = name.lowercase(Locale.ROOT)
        return when (lowerName) {
            "abs" -> filterAbs(input)
            "append" -> input + (args.getOrNull(0) ?: "")
            "at_least" -> filterAtLeast(input, args.getOrNull(0))
            "at_most" -> filterAtMost(input, args.getOrNull(0))
            "capitalize" -> capitalize(input)
            "ceil" -> filterCeil(input)
            "default" -> if (value.isNullOrEmpty()) args.getOrNull(0) ?: "" else value
            "date" -> filterDate(input, args.getOrNull(0))
            "divided_by" -> filterDividedBy(input, args.getOrNull(0))
            "downcase" -> input.lowercase(Locale.ROOT)
            "escape" -> escapeHtml(input)
            "escape_once" -> escapeHtmlOnce(input)
            "first" -> input.firstOrNull()?.toString() ?: ""
            "floor" -> filterFloor(input)
            "join", "split", "compact", "uniq", "sort", "sort_natural" -> input
            "last" -> input.lastOrNull()?.toString() ?: ""
            "lstrip" -> input.dropWhile { it.isWhitespace() }
            "map", "where", "sum" -> input
            "minus" -> filterMinus(input, args.getOrNull(0))
            "modulo" -> filterModulo(input, args.getOrNull(0))
            "newline_to_br" -> input.replace("\r\n", "<br>").replace("\n", "<br>")
            "plus" -> filterPlus(input, args.getOrNull(0))
            "prepend" -> (args.getOrNull(0) ?: "") + input
            "remove" -> input.replace(args.getOrNull(0) ?: "", "")
            "remove_first" -> input.replaceFirst(args.getOrNull(0) ?: "", "")
            "remove_last" -> removeLast(input, args.getOrNull(0) ?: "")
            "replace" -> input.replace(args.getOrNull(0) ?: "", args.getOrNull(1) ?: "")
            "replace_first" -> input.replaceFirst(args.getOrNull(0) ?: "", args.getOrNull(1) ?: "")
            "replace_last" -> replaceLast(input, args.getOrNull(0) ?: "", args.getOrNull(1) ?: "")
            "reverse" -> StringBuilder(input).reverse().toString()
            "round" -> filterRound(input, args.getOrNull(0))
            "rstrip" -> {
                // Walks back over trailing whitespace. If the input is all whitespace, pos ends at
                // -1 and the result is "".
                var pos = input.length - 1
                while (pos >= 0 && input[pos].isWhitespace()) pos -= 1
                input.substring(0, pos + 1)
            }
            "size" -> input.length.toString()
            "strip" -> input.trim()
            "strip_html" -> stripHtml(input)
            "strip_newlines" -> input.replace("\n", "").replace("\r", "")
            "slice" -> filterSlice(input, args.getOrNull(0), args.getOrNull(1))
            "times" -> filterTimes(input, args.getOrNull(0))
            "truncate" -> filterTruncate(input, args.getOrNull(0), args.getOrNull(1))
            "truncatewords" -> filterTruncateWords(input, args.getOrNull(0), args.getOrNull(1))
            "upcase" -> input.uppercase(Locale.ROOT)
            "url_decode" -> urlDecode(input)
            "url_encode" -> urlEncode(input)
            "concat" -> input + args.joinToString("")
            else -> value
        }
    }

    /**
     * Quotes toggle string mode, and a backslash carries the next character through, even a quote
     * or a pipe. Escapes and quotes are kept in the output for later parsing. For example,
     * "\"a|b\" | upcase" splits into "\"a|b\" " and " upcase". At least one part is always
     * returned.
     */
    private fun splitByFilterSeparator(expression: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var inString = false
        var escape = false

        for (char in expression) {
            if (escape) {
                current.append(char)
                escape = false
                continue
            }

            when (char) {
                '\\' -> {
                    current.append(char)
                    escape = true
                }
                '"' -> {
                    current.append(char)
                    inString = !inString
                }
                FILTER_SEPARATOR -> {
                    if (inString) {
                        current.append(char)
                    } else {
                        parts.add(current.toString())
                        current.setLength(0)
                    }
                }
                else -> current.append(char)
            }
        }

        // Adds the final segment, which may be empty, as for a trailing pipe.
        parts.add(current.toString())
        return parts
    }

    /**
     * Returns the index of the first colon outside quotes, skipping escaped characters, or -1 if
     * there is none.
     */
    private fun indexOfColonOutsideString(text: String): Int {
        var inString = false
        var escape = false
        for (i in text.indices) {
            val char = text[i]
            if (escape) {
                escape = false
                continue
            }

            when (char) {
                '\\' -> escape = true
                '"' -> inString = !inString
                FILTER_ARG_SEPARATOR -> if (!inString) return i
            }
        }
        return -1
    }

    /**
     * Splits on commas outside quotes and resolves each piece. An empty argument string gives an
     * empty list. A trailing ", " leaves a blank piece, which resolves to "".
     */
    private fun parseFilterArguments(
        argPart: String,
        context: Map<String, Any?>
    ): List<String> {
        val arguments = mutableListOf<String>()
        val current = StringBuilder()
        var inString = false
        var escape = false

        for (char in argPart) {
            if (escape) {
                current.append(char)
                escape = false
                continue
            }

            when (char) {
                '\\' -> {
                    current.append(char)
                    escape = true
                }
                '"' -> {
                    current.append(char)
                    inString = !inString
                }
                ',' -> {
                    if (inString) {
                        current.append(char)
                    } else {
                        arguments.add(resolveArgument(current.toString().trim(), context))
                        current.setLength(0)
                    }
                }
                else -> current.append(char)
            }
        }

        if (current.isNotEmpty()) {
            arguments.add(resolveArgument(current.toString().trim(), context))
        }

        return arguments
    }

    /**
     * Follows the same rules as evaluateValue, except a missing path or an empty argument gives ""
     * rather than null, so filters that use "?:" defaults see "" instead of their fallback.
     */
    private fun resolveArgument(arg: String, context: Map<String, Any?>): String {
        return if (arg.startsWith("\"")) {
            parseStringLiteral(arg)
        } else if (arg.toIntOrNull() != null || arg.toDoubleOrNull() != null) {
            arg
        } else if (arg.isNotEmpty()) {
            resolvePath(context, arg)?.toString() ?: ""
        } else {
            ""
        }
    }

    /**
     * Reads from after the opening quote up to the first unescaped closing quote. Anything after
     * that quote is ignored, and an unterminated literal keeps everything to the end. \n, \t and
     * \r become control characters, \\ and \" become the character itself, and any other escaped
     * character is kept without its backslash.
     */
    private fun parseStringLiteral(raw: String): String {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("\"")) return raw

        val content = StringBuilder()
        var escape = false
        for (index in 1 until trimmed.length) {
            val char = trimmed[index]
            if (escape) {
                content.append(
                    when (char) {
                        'n' -> '\n'
                        't' -> '\t'
                        'r' -> '\r'
                        '\\' -> '\\'
                        '"' -> '"'
                        else -> char
                    }
                )
                escape = false
                continue
            }
            when (char) {
                '\\' -> escape = true
                '"' -> return content.toString()
                else -> content.append(char)
            }
        }
        return content.toString()
    }

    /**
     * Each non-blank dot-separated token looks up a key in the current map. Reaching a non-map
     * before the last token gives null. A path made of dots only, such as ".", has no tokens and
     * returns the root map itself.
     */
    private fun resolvePath(root: Map<String, Any?>, path: String): Any? {
        var current: Any? = root
        val tokens = path.split('.').map { it.trim() }.filter { it.isNotEmpty() }

        for (token in tokens) {
            when (current) {
                is Map<*, *> -> current = (current as Map<*, Any?>)[token]
                else -> return null
            }
        }

        return current
    }

    private fun filterAbs(input: String): String {
        val number = input.toDoubleOrNull()
        return if (number != null) formatNumber(abs(number)) else input
    }

    /**
     * This and the arithmetic filters below parse input and argument as Double. If either fails to
     * parse, the input is returned unchanged rather than an error.
     */
    private fun filterAtLeast(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        return formatNumber(max(numberInput, numberArg))
    }

    private fun filterAtMost(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        return formatNumber(min(numberInput, numberArg))
    }

    private fun filterCeil(input: String): String {
        val number = input.toDoubleOrNull()
        return if (number != null) formatNumber(kotlin.math.ceil(number)) else input
    }

    /**
     * The input must be an integer count of milliseconds since the epoch and is formatted in UTC.
     * The pattern is used with the default locale, so month and day names depend on the JVM. A
     * non-integer input or a missing format returns the input.
     */
    private fun filterDate(input: String, format: String?): String {
        if (format == null) return input
        return try {
            val timestamp = input.toLongOrNull() ?: return input
            val date = Date(timestamp)
            SimpleDateFormat(format, Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(date)
        } catch (e: IllegalArgumentException) {
            input
        }
    }

    private fun filterDividedBy(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        // A zero divisor leaves the input unchanged. "10" divided_by "4" gives "2.5", and "10"
        // divided_by "2" gives "5".
        if (numberArg == 0.0) return input
        return formatNumber(numberInput / numberArg)
    }

    private fun filterFloor(input: String): String {
        val number = input.toDoubleOrNull() ?: return input
        return formatNumber(kotlin.math.floor(number))
    }

    private fun filterMinus(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        return formatNumber(numberInput - numberArg)
    }

    private fun filterModulo(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        // The result keeps the sign of the dividend, as Kotlin's % does: "-7" modulo "3" gives
        // "-1".
        if (numberArg == 0.0) return input
        return formatNumber(numberInput % numberArg)
    }

    private fun filterPlus(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        return formatNumber(numberInput + numberArg)
    }

    private fun filterTimes(input: String, arg: String?): String {
        val numberInput = input.toDoubleOrNull() ?: return input
        val numberArg = arg?.toDoubleOrNull() ?: return input
        return formatNumber(numberInput * numberArg)
    }

    /**
     * Scales by 10^precision, rounds, then scales back: 3.14159 with precision 2 gives
     * round(314.159) = 314, then 3.14. kotlin.math.round rounds ties to the even neighbour, so 2.5
     * gives "2". A missing or non-positive precision rounds to a whole number.
     */
    private fun filterRound(input: String, arg: String?): String {
        val number = input.toDoubleOrNull() ?: return input
        val precision = arg?.toIntOrNull() ?: 0
        if (precision <= 0) return formatNumber(round(number))
        val factor = (0 until precision).fold(1.0) { acc, _ -> acc * 10.0 }
        return formatNumber(round(number * factor) / factor)
    }

    /**
     * A negative start counts from the end and is clamped to 0. Without a length, only one
     * character is returned. "hello" with -3 and 2 gives start 2, end 4, and so "ll", and "hello"
     * with 1 gives "e". A start past the end gives "".
     */
    private fun filterSlice(
        input: String,
        startArg: String?,
        lengthArg: String?
    ): String {
        val start = startArg?.toIntOrNull() ?: 0
        val length = lengthArg?.toIntOrNull()?.coerceAtLeast(0)

        val normalizedStart = if (start < 0) {
            (input.length + start).coerceAtLeast(0)
        } else {
            start
        }

        return if (length != null) {
            val end = min(input.length, normalizedStart + length)
            input.substring(normalizedStart.coerceAtMost(input.length), end.coerceAtMost(input.length))
        } else {
            if (normalizedStart >= input.length) "" else input[normalizedStart].toString()
        }
    }

    /**
     * The length defaults to 50 and counts the ellipsis. "abcdefghij" truncated to 5 keeps 5 - 3 =
     * 2 characters, giving "ab...". If the ellipsis is longer than the length, only the ellipsis
     * is returned.
     */
    private fun filterTruncate(
        input: String,
        lengthArg: String?,
        ellipsisArg: String?
    ): String {
        val length = lengthArg?.toIntOrNull() ?: 50
        val ellipsis = ellipsisArg ?: "..."
        if (input.length <= length) return input
        val availableLength = max(0, length - ellipsis.length)
        return input.take(availableLength) + ellipsis
    }

    /**
     * Splits on whitespace runs and rejoins the kept words with single spaces. "a b c" with 2
     * gives "a b...". Leading whitespace produces an empty first word, which counts toward the
     * limit. Text that is short enough keeps its original spacing.
     */
    private fun filterTruncateWords(
        input: String,
        countArg: String?,
        ellipsisArg: String?
    ): String {
        val wordCount = (countArg?.toIntOrNull() ?: 15).coerceAtLeast(0)
        val ellipsis = ellipsisArg ?: "..."

        val words = input.split(Regex("\\s+"))
        return if (words.size > wordCount) {
            words.take(wordCount).joinToString(" ") + ellipsis
        } else {
            input
        }
    }

    /**
     * Removes only the last match. With an empty search, lastIndexOf returns the length, so the
     * input comes back unchanged.
     */
    private fun removeLast(input: String, search: String): String {
        val index = input.lastIndexOf(search)
        if (index < 0) return input
        val before = input.substring(0, index)
        val after = input.substring(index + search.length)
        return before + after
    }

    /**
     * Replaces only the last match. With an empty search, the replacement is appended at the end.
     */
    private fun replaceLast(input: String, search: String, replacement: String): String {
        val index = input.lastIndexOf(search)
        if (index < 0) return input
        val before = input.substring(0, index)
        val after = input.substring(index + search.length)
        return before + replacement + after
    }

    /**
     * Whole values are printed without ".0": 5.0 gives "5" and 2.5 gives "2.5". Whole values
     * outside Int range go through Long. NaN and infinities fail the % test and print as "NaN" or
     * "Infinity".
     */
    private fun formatNumber(value: Double): String {
        return if (value % 1.0 == 0.0) {
            if (value > Int.MAX_VALUE.toDouble() || value < Int.MIN_VALUE.toDouble()) {
                value.toLong().toString()
            } else {
                value.toInt().toString()
            }
        } else {
            value.toString()
        }
    }

    /**
     * "&" is replaced first, so the ampersands in the entities added afterwards are not escaped a
     * second time.
     */
    private fun escapeHtml(text: String): String {
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    private fun escapeHtmlOnce(text: String): String {
        // Known entities are decoded before re-escaping, so existing ones are not doubled: "a
        // &amp; <b>" gives "a &amp; &lt;b&gt;". Because "&amp;" is decoded first, "&amp;lt;" comes
        // out as "&lt;".
        return escapeHtml(
            text
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
        )
    }

    /**
     * Removes each "<...>" span, and a "<" with no later ">" is kept. Text between tags, including
     * script bodies, stays.
     */
    private fun stripHtml(text: String): String {
        return text.replace(Regex("<[^>]*>"), "")
    }

    /**
     * Uses form encoding, so a space becomes "+".
     */
    private fun urlEncode(text: String): String {
        return URLEncoder.encode(text, "UTF-8")
    }

    /**
     * Malformed percent sequences make the decoder throw, and the text is then returned unchanged.
     * "+" decodes to a space.
     */
    private fun urlDecode(text: String): String {
        return try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: Exception) {
            text
        }
    }

    /**
     * Only the first character is uppercased, and the rest is kept as it is. A single-character
     * string uses String.uppercase, which may return more than one character, while longer strings
     * use uppercaseChar, which always returns one.
     */
    private fun capitalize(text: String): String {
        if (text.isEmpty()) return text
        return if (text.length == 1) {
            text.uppercase(Locale.ROOT)
        } else {
            text[0].uppercaseChar() + text.substring(1)
        }
    }
}
