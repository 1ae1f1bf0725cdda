/*
 * Turns raw history records into Chinese display text: timestamps become short month-day rows,
 * command strings become a label and detail pair, profile-set payloads become labelled fields, and
 * device result strings become Chinese status phrases. Time parsing tries fixed local patterns
 * first, then offset and instant forms converted to the system zone. Command parsing splits the
 * name from its arguments at the first space or colon, then maps known names, and unknown names
 * pass through unchanged. The functions keep no state and share only the formatter constants.
 */
package com.zenribex.ui.screens

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONObject

fun formatHistoryTime(raw: String): String {
    val s = raw.trim()
    if (s.isEmpty()) return "--"
    val dt = parseHistoryTime(s)
    // When no format matches, the first 16 characters of the trimmed input are shown instead, so
    // an unparseable row still shows something.
    return dt?.format(HIST_ROW_FMT) ?: s.take(16)
}

fun parseHistoryTime(raw: String): LocalDateTime? {
    val value = raw.trim()
    if (value.isEmpty()) return null
    // Each pattern must consume the whole string, so a value with three fraction digits fails the
    // six-digit patterns and matches only the ".SSS" one. Other fraction widths or a trailing zone
    // fall through to the tries below.
    for (fmt in HIST_TIME_FMTS) {
        try {
            return LocalDateTime.parse(value, fmt)
        } catch (_: Exception) {
            // continue
        }
    }
    // This accepts ISO text carrying an offset and shifts it to the device's zone before dropping
    // the offset.
    try {
        return OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
    } catch (_: Exception) {
        // continue
    }
    try {
        // Reached only when the offset form failed; it parses ISO instants and renders them in the
        // system zone.
        return Instant.parse(value)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime()
    } catch (_: Exception) {
        // continue
    }
    return null
}

val HIST_TIME_FMTS = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
)

/**
 * Year and seconds are dropped, so rows from different years look alike.
 */
val HIST_ROW_FMT = DateTimeFormatter.ofPattern("MM-dd HH:mm")

/** Parse a history command "CMD ARGS" into a display label and detail. */
internal fun parseCommandCn(raw: String): Pair<String, String> {
    var rest = raw.trim()
    if (rest.isEmpty()) return "命令" to ""

    val upper = rest.uppercase()
    // The prefix test runs on the uppercased copy but slices the original, so case-insensitive
    // input keeps its argument text; "LOOP START" is 10 characters long, hence substring(10).
    if (upper.startsWith("LOOP START")) {
        return "闭环启动" to rest.substring(10).trim()
    }
    if (upper.startsWith("LOOP STOP")) {
        return "闭环停止" to rest.substring(9).trim()
    }

    val sp = rest.indexOf(' ')
    val colon = rest.indexOf(':')
    // A space wins when it comes before any colon, otherwise a colon past index 0 is used.
    // "V6_CANCEL:TEMP_BASAL" splits at the colon, and "TARGET 5.5:60" splits at the space. With
    // neither separator, the whole string is the name.
    val splitIndex = when {
        sp > 0 && (colon < 0 || sp < colon) -> sp
        colon > 0 -> colon
        else -> sp
    }
    val name = if (splitIndex > 0) rest.substring(0, splitIndex).trim() else rest.trim()
    val args = if (splitIndex > 0) rest.substring(splitIndex + 1).trim() else ""

    return when (name.uppercase()) {
        "V6_WRITE" -> "写配置" to args
        "V6_READ" -> "读取" to ""
        "V6_TEMP_TARGET", "TARGET" -> {
            // Splitting on whitespace and colons turns "5.5:60" into ["5.5","60"], giving "临时目标
            // 5.5 mmol/L 60分钟" with an empty detail. Any extra parts are ignored.
            val parts = parseCommandCnSplitArgs(args)
            val low = parts.getOrNull(0)
            val dur = parts.getOrNull(1)
            buildString {
                append("临时目标 ")
                if (low != null) append("$low mmol/L")
                if (dur != null) append(" ${dur}分钟")
            } to ""
        }
        "V6_TEMP_BASAL", "TEMP_BASAL" -> {
            val parts = parseCommandCnSplitArgs(args)
            val pct = parts.getOrNull(0)
            val dur = parts.getOrNull(1)
            buildString {
                append("临时基础率 ")
                if (pct != null) append("$pct%")
                if (dur != null) append(" ${dur}分钟")
            } to ""
        }
        "V6_CANCEL" -> {
            // Unknown cancel targets are shown as given, in their original case.
            val target = when (args.uppercase()) {
                "TEMP_TARGET" -> "临时目标"
                "TEMP_BASAL" -> "临时基础率"
                else -> args
            }
            "取消" to target
        }
        "V6_PROFILE_SET" -> {
            // JSON that is malformed or lacks profile_name yields the label with an empty detail.
            if (args.startsWith("{")) {
                val name = try {
                    JSONObject(args).optString("profile_name", "")
                } catch (_: Exception) {
                    ""
                }
                if (name.isNotEmpty()) "配置切换" to name else "配置切换" to ""
            } else {
                "配置切换" to args
            }
        }
        "V6_AUTOMATION" -> {
            when {
                // The clear keyword is checked before JSON, so "clear" never reaches the JSON
                // parser.
                args.equals("clear", ignoreCase = true) -> "清空自动规则" to ""
                args.startsWith("{") -> {
                    val title = try {
                        JSONObject(args).optString("title", "")
                    } catch (_: Exception) {
                        ""
                    }
                    if (title.isNotEmpty()) "自动规则" to "添加规则「$title」"
                    else "自动规则" to ""
                }
                else -> "自动规则" to args
            }
        }
        "V6_CONFIG" -> "写配置" to args
        "V6_BASAL" -> "基础率" to args.replace(",", " ")
        "V6_CLEAR_AUTOMATION" -> "清空自动规则" to ""
        "ADJUST" -> "调整参数" to args
        "CARBS" -> "碳水" to if (args.isNotEmpty()) "$args g" else ""
        "TEST123", "NONE" -> "测试命令" to args
        "__BRIDGE_RECONNECT__" -> "桥接重连" to ""
        "__TRIGGER_RECONNECT__" -> "触发重连" to ""
        "EXERCISE" -> when {
            // "END" in any case marks the end of exercise, and any other argument is shown as
            // detail.
            args.equals("END", ignoreCase = true) -> "运动结束" to ""
            else -> "运动" to args
        }
        "无操作" -> "无操作" to ""
        else -> name to args
    }
}

/**
 * Empty pieces from leading or repeated separators are dropped.
 */
private fun parseCommandCnSplitArgs(args: String): List<String> =
    args.split(Regex("[\\s:]+")).filter { it.isNotEmpty() }

/**
 * Parse V6_PROFILE_SET payload: JSON {...} or space-separated k=v.
 * Returns labeled fields for UI.
 */
internal fun parseProfileSetParams(raw: String): List<Pair<String, String>>? {
    // A leading command word is removed only when it is followed by a space. The payload then goes
    // to the JSON branch if it starts with "{", and to the key=value branch otherwise.
    var payload = raw.trim()
    val space = payload.indexOf(' ')
    if (space > 0 && payload.substring(0, space).uppercase() == "V6_PROFILE_SET") {
        payload = payload.substring(space + 1).trim()
    }
    if (!payload.startsWith("{")) {
        return parseProfileSetParamsSpace(payload)
    }
    return try {
        val obj = JSONObject(payload)
        // This list fixes the output order, whatever the key order in the JSON.
        val fields = listOf(
            "profile_name" to "配置名",
            "isf" to "ISF",
            "ic" to "IC",
            "target" to "目标",
            "target_low" to "目标下限",
            "target_high" to "目标上限",
            "basal" to "基础率",
            "dia" to "DIA",
        )
        fields.mapNotNull { (key, label) ->
            when {
                // Absent keys and JSON null values are skipped. Strings keep their raw text, and
                // numbers or nested values use their toString form.
                !obj.has(key) || obj.isNull(key) -> null
                else -> label to obj.get(key).toString().let {
                    (obj[key] as? String) ?: it
                }
            }
        }.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        // Malformed JSON returns null, just as an object with none of the listed keys does through
        // takeIf.
        null
    }
}

private fun parseProfileSetParamsSpace(args: String): List<Pair<String, String>>? {
    // Keys match in any case but only at the start or after whitespace, and each value runs to the
    // next whitespace.
    val regex = Regex("""(?i)(?:^|\s)(isf|ic|t|target|basal|dia|profile_name|name)=([^\s]+)""")
    val matches = regex.findAll(args).toList()
    if (matches.isEmpty()) return null
    val fields = mutableListOf<Pair<String, String>>()
    // Text before the first key becomes the profile name. For "Night isf=50 dia=5" the result is
    // [配置名 Night, ISF 50, DIA 5]. A later name= adds a second 配置名 entry, since duplicates are kept
    // in order.
    val head = args.substring(0, matches.first().range.first).trim()
    if (head.isNotEmpty()) fields.add("配置名" to head)
    for (match in matches) {
        val (key, value) = match.destructured
        val label = when (key.uppercase()) {
            "ISF" -> "ISF"
            "IC" -> "IC"
            "T", "TARGET" -> "目标"
            "BASAL" -> "基础率"
            "DIA" -> "DIA"
            "PROFILE_NAME", "NAME" -> "配置名"
            else -> key.uppercase()
        }
        fields.add(label to value)
    }
    return fields.takeIf { it.isNotEmpty() }
}

internal fun cnResult(result: String): String {
    val r = result.trim()
    if (r.isEmpty()) return r
    val u = r.uppercase()
    // Text containing any CJK unified ideograph (U+4E00..U+9FFF) is returned unchanged.
    if (r.any { it.code in 0x4E00..0x9FFF }) return r
    // The suffix is cut from the original-case string by prefix length, so "ok:v6_cancel
    // temp_basal" gives "已取消 · temp_basal".
    fun rest(prefix: String): String {
        val t = r.substring(prefix.length).trim()
        return if (t.isNotEmpty()) " · $t" else ""
    }
    // The specific prefixes must precede the generic "OK:V6_" branch. For example, "OK:V6_CONFIG
    // x" falls through to "执行成功 · CONFIG x".
    return when {
        u.startsWith("OK:V6_PROFILE_SET") -> "配置切换成功" + rest("OK:V6_PROFILE_SET")
        u.startsWith("OK:V6_TEMP_BASAL") -> "临时基础率成功" + rest("OK:V6_TEMP_BASAL")
        u.startsWith("OK:V6_TEMP_TARGET") -> "临时目标成功" + rest("OK:V6_TEMP_TARGET")
        u.startsWith("OK:V6_CANCEL") -> "已取消" + rest("OK:V6_CANCEL")
        u.startsWith("OK:V6_BASAL") -> "基础率设置成功" + rest("OK:V6_BASAL")
        u.startsWith("OK:V6_AUTOMATION") -> {
            val detail = r.substring("OK:V6_AUTOMATION".length).trim()
            when {
                detail.equals("clear", ignoreCase = true) -> "自动规则已清空"
                detail.equals("add", ignoreCase = true) -> "自动规则已添加"
                else -> "自动规则已更新" + if (detail.isNotEmpty()) " · $detail" else ""
            }
        }
        u.startsWith("OK:V6_WRITE") -> "配置写入成功${rest("OK:V6_WRITE")}"
        // Any text after the read acknowledgement is discarded.
        u.startsWith("OK:V6_READ") -> "读取成功"
        u.startsWith("OK:V6_") -> "执行成功${rest("OK:V6_")}"
        u.startsWith("V6_READ OK") -> "读取成功"
        // The failing command name stays in the detail, so "FAIL:V6_TEMP_BASAL busy" becomes "执行失败
        // · TEMP_BASAL busy".
        u.startsWith("FAIL:V6_") -> "执行失败${rest("FAIL:V6_")}"
        else -> r
    }
}
