/*
 * Converts a household between JSON text and the HouseholdFile model, repairing rather than
 * rejecting most bad fields. parse reads settings, people, chores, completions, ledger and
 * tombstones in turn. It drops entries that lack required ids or text, and clamps or defaults the
 * rest. It returns null for a wrong version, a missing people or chores array, an exception, or no
 * surviving person. toJson goes the other way through fileObject, writing every field of each
 * record under the keys parse reads. The private helpers read loosely typed values with fallbacks.
 */
package com.dordatro.allhands.data

import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Parser/serializer for the household file. */
object Codec {

    /** Pretty-printed (2-space) file JSON. */
    fun toJson(file: HouseholdFile): String = fileObject(file).toString(2)

    /** Parse + normalize one file. Null if it isn't a valid All Hands household. */
    fun parse(raw: String): HouseholdFile? = try {
        // Any exception, whether from malformed text or from the object parse below, becomes null,
        // so callers get a single failure signal.
        parse(JSONObject(raw))
    } catch (e: Exception) {
        null
    }

    /** Parse + normalize a decoded object. */
    fun parse(raw: JSONObject): HouseholdFile? {
        // A missing version reads as 0 and is rejected just like 2 would be; only the exact value
        // 1 passes.
        if (raw.optInt("version", 0) != 1) return null
        // Only these two sections are required; completions, ledger and tombstones may be absent
        // and then read as empty.
        if (raw.optJSONArray("people") == null || raw.optJSONArray("chores") == null) return null
        // The file timestamp becomes the default createdAt, updatedAt and at for every record
        // lacking its own; a non-string value here also falls back to the epoch text.
        val now = str(raw, "updatedAt", "1970-01-01T00:00:00.000Z")

        val s = raw.optJSONObject("settings") ?: JSONObject()
        // Text settings are cut to length first and then replaced by their default if blank, so a
        // name of only spaces becomes the default; weekStartsOn keeps 1 and maps every other
        // value, such as 6, to 0.
        val settings = Settings(
            householdName = str(s, "householdName", "Our household").take(60).ifBlank { "Our household" },
            weekStartsOn = if (s.optInt("weekStartsOn", 0) == 1) 1 else 0,
            pointsName = str(s, "pointsName", "points").take(24).ifBlank { "points" },
            currency = str(s, "currency", "$").take(4).ifBlank { "$" },
            jsonLocation = str(s, "jsonLocation").take(JSON_LOCATION_MAX),
            updatedAt = str(s, "updatedAt", now),
        )

        val people = mutableListOf<Person>()
        val peopleArr = raw.optJSONArray("people") ?: JSONArray()
        for (i in 0 until peopleArr.length()) {
            // Non-object entries are skipped, and so are people without a string id and name; a
            // name given as the number 5 reads as empty and drops the person.
            val o = peopleArr.optJSONObject(i) ?: continue
            val id = str(o, "id"); val name = str(o, "name")
            if (id.isEmpty() || name.isEmpty()) continue
            // Role keeps only "admin", the PIN survives only as exactly four digits, and mark is
            // made non-negative and reduced modulo MARK_COUNT; floorMod matters because abs of
            // Int.MIN_VALUE stays negative.
            people += Person(
                id = id,
                name = name.take(40),
                role = if (str(o, "role") == "admin") "admin" else "member",
                pin = str(o, "pin").let { if (it.matches(Regex("^\\d{4}$"))) it else "" },
                mark = Math.floorMod(abs(o.optInt("mark", 0)), MARK_COUNT),
                hidden = bool(o, "hidden"),
                deletedAt = strOrNull(o, "deletedAt"),
                createdAt = str(o, "createdAt", now),
                updatedAt = str(o, "updatedAt", now),
            )
        }

        val chores = mutableListOf<Chore>()
        val choresArr = raw.optJSONArray("chores") ?: JSONArray()
        for (i in 0 until choresArr.length()) {
            val o = choresArr.optJSONObject(i) ?: continue
            val id = str(o, "id"); val title = str(o, "title")
            if (id.isEmpty() || title.isEmpty()) continue
            // A missing reward object yields an empty kind and therefore emptyReward().
            val r = o.optJSONObject("reward") ?: JSONObject()
            val kind = str(r, "kind")
            // Only the amount matching the kind survives and amounts are clamped at zero, e.g.
            // kind money with points 5 and moneyCents -20 gives points 0 and moneyCents 0.
            val reward = when (kind) {
                "points", "money", "privilege" -> Reward(
                    kind = kind,
                    points = if (kind == "points") max(0, r.optInt("points", 0)) else 0,
                    moneyCents = if (kind == "money") max(0, r.optInt("moneyCents", 0)) else 0,
                    label = if (kind == "privilege") str(r, "label").take(80) else "",
                )
                else -> emptyReward()
            }
            // An unknown or missing cadence becomes weekly.
            val cadence = str(o, "cadence").let {
                when (it) {
                    "daily", "weekly", "monthly", "once", "as-needed" -> it
                    else -> "weekly"
                }
            }
            val weekdays = mutableListOf<Int>()
            val wdArr = o.optJSONArray("weekdays") ?: JSONArray()
            for (j in 0 until wdArr.length()) {
                // Nulls are skipped, and values optInt cannot read fall to the -1 default and,
                // like anything outside 0..6, are dropped; duplicates and order are kept.
                if (wdArr.isNull(j)) continue
                val d = wdArr.optInt(j, -1)
                if (d in 0..6) weekdays += d
            }
            val assignees = mutableListOf<String>()
            val assigneeArr = o.optJSONArray("assigneeIds") ?: JSONArray()
            for (j in 0 until assigneeArr.length()) {
                // optString renders a JSON null as the text "null", so that text is filtered out
                // along with empty ids.
                val assigneeId = assigneeArr.optString(j, "")
                if (assigneeId.isNotEmpty() && assigneeId != "null") assignees += assigneeId
            }
            // Mode keeps any or turns and otherwise becomes each; rotationIndex is taken as
            // stored, defaulting to 0.
            chores += Chore(
                id = id,
                title = title.take(80),
                detail = str(o, "detail").take(280),
                area = str(o, "area", "Other").take(40).ifBlank { "Other" },
                cadence = cadence,
                weekdays = weekdays,
                mode = if (str(o, "mode") == "any" || str(o, "mode") == "turns") str(o, "mode") else "each",
                assigneeIds = assignees,
                rotationIndex = o.optInt("rotationIndex", 0),
                reward = reward,
                paused = bool(o, "paused"),
                deletedAt = strOrNull(o, "deletedAt"),
                createdAt = str(o, "createdAt", now),
                updatedAt = str(o, "updatedAt", now),
            )
        }

        val completions = mutableListOf<Completion>()
        val complArr = raw.optJSONArray("completions") ?: JSONArray()
        for (i in 0 until complArr.length()) {
            val o = complArr.optJSONObject(i) ?: continue
            // Built first, then checked: only id, choreId and personId are required, while title,
            // name and periodKey may stay empty.
            val c = Completion(
                id = str(o, "id"), choreId = str(o, "choreId"), choreTitle = str(o, "choreTitle"),
                personId = str(o, "personId"), personName = str(o, "personName"),
                periodKey = str(o, "periodKey"), at = str(o, "at", now),
            )
            if (c.id.isEmpty() || c.choreId.isEmpty() || c.personId.isEmpty()) continue
            completions += c
        }

        val ledger = mutableListOf<LedgerEntry>()
        val ledArr = raw.optJSONArray("ledger") ?: JSONArray()
        for (i in 0 until ledArr.length()) {
            val o = ledArr.optJSONObject(i) ?: continue
            // Ledger amounts are copied as stored and may be negative, unlike reward amounts;
            // choreId and completionId stay null when absent or not strings.
            val e = LedgerEntry(
                id = str(o, "id"), personId = str(o, "personId"), personName = str(o, "personName"),
                choreId = strOrNull(o, "choreId"), completionId = strOrNull(o, "completionId"),
                points = o.optInt("points", 0), moneyCents = o.optInt("moneyCents", 0),
                note = str(o, "note"), at = str(o, "at", now),
            )
            if (e.id.isEmpty() || e.personId.isEmpty()) continue
            ledger += e
        }

        val t = raw.optJSONObject("tombstones") ?: JSONObject()
        // app and version are fixed rather than read; revision is 1 when absent or not numeric,
        // and the top-level updatedAt reuses now.
        val file = HouseholdFile(
            app = "All Hands", version = 1,
            revision = if (raw.has("revision")) raw.optInt("revision", 1) else 1,
            updatedAt = now, settings = settings, people = people, chores = chores,
            completions = completions, ledger = ledger,
            tombstones = Tombstones(
                completions = stringList(t, "completions"),
                ledger = stringList(t, "ledger"),
            ),
        )

        // A household must always keep at least one admin.
        if (file.people.isEmpty()) return null
        // Reached only when at least one person survived the filtering above; the returned file is
        // whatever ensureAdmin produces from it.
        return ensureAdmin(file)
    }

    /**
     * Writes each section in the same shape parse expects, so the text from toJson carries version
     * 1 and both required arrays.
     */
    private fun fileObject(file: HouseholdFile): JSONObject = JSONObject().apply {
        put("app", "All Hands")
        put("version", 1)
        put("revision", file.revision)
        put("updatedAt", file.updatedAt)
        put("settings", JSONObject().apply {
            put("householdName", file.settings.householdName)
            put("weekStartsOn", file.settings.weekStartsOn)
            put("pointsName", file.settings.pointsName)
            put("currency", file.settings.currency)
            put("jsonLocation", file.settings.jsonLocation)
            put("updatedAt", file.settings.updatedAt)
        })
        put("people", JSONArray().also { arr ->
            file.people.forEach { p ->
                arr.put(JSONObject().apply {
                    put("id", p.id); put("name", p.name); put("role", p.role); put("pin", p.pin)
                    put("mark", p.mark); put("hidden", p.hidden)
                    // A null deletedAt is written as an explicit JSON null, so the key is always
                    // present; parse treats null and absent alike.
                    if (p.deletedAt == null) put("deletedAt", JSONObject.NULL) else put("deletedAt", p.deletedAt)
                    put("createdAt", p.createdAt); put("updatedAt", p.updatedAt)
                })
            }
        })
        put("chores", JSONArray().also { arr ->
            file.chores.forEach { c ->
                arr.put(JSONObject().apply {
                    put("id", c.id); put("title", c.title); put("detail", c.detail); put("area", c.area)
                    put("cadence", c.cadence); put("weekdays", JSONArray(c.weekdays))
                    put("mode", c.mode); put("assigneeIds", JSONArray(c.assigneeIds))
                    put("rotationIndex", c.rotationIndex)
                    // All four reward fields are written whatever the kind; parse zeroes or blanks
                    // the ones that do not match it.
                    put("reward", JSONObject().apply {
                        put("kind", c.reward.kind); put("points", c.reward.points)
                        put("moneyCents", c.reward.moneyCents); put("label", c.reward.label)
                    })
                    put("paused", c.paused)
                    if (c.deletedAt == null) put("deletedAt", JSONObject.NULL) else put("deletedAt", c.deletedAt)
                    put("createdAt", c.createdAt); put("updatedAt", c.updatedAt)
                })
            }
        })
        put("completions", JSONArray().also { arr ->
            file.completions.forEach { c ->
                arr.put(JSONObject().apply {
                    put("id", c.id); put("choreId", c.choreId); put("choreTitle", c.choreTitle)
                    put("personId", c.personId); put("personName", c.personName)
                    put("periodKey", c.periodKey); put("at", c.at)
                })
            }
        })
        put("ledger", JSONArray().also { arr ->
            file.ledger.forEach { e ->
                arr.put(JSONObject().apply {
                    put("id", e.id); put("personId", e.personId); put("personName", e.personName)
                    if (e.choreId == null) put("choreId", JSONObject.NULL) else put("choreId", e.choreId)
                    if (e.completionId == null) put("completionId", JSONObject.NULL) else put("completionId", e.completionId)
                    put("points", e.points); put("moneyCents", e.moneyCents)
                    put("note", e.note); put("at", e.at)
                })
            }
        })
        // Tombstone id lists are written even when empty.
        put("tombstones", JSONObject().apply {
            put("completions", JSONArray(file.tombstones.completions))
            put("ledger", JSONArray(file.tombstones.ledger))
        })
    }

    // ---- JSON helpers -----------------------------------------------------

    private fun str(o: JSONObject, k: String, fallback: String = ""): String =
        if (!o.has(k) || o.isNull(k)) fallback else (o.opt(k) as? String ?: fallback)

    /**
     * Like str, but a missing, null or non-string value gives null instead of a fallback.
     */
    private fun strOrNull(o: JSONObject, k: String): String? =
        if (!o.has(k) || o.isNull(k)) null else (o.opt(k) as? String)

    /**
     * Accepts real booleans, the text "true" in any letter case, and non-zero numbers; 0.5
     * truncates to 0 and reads false, and any other type is false.
     */
    private fun bool(o: JSONObject, k: String): Boolean {
        if (!o.has(k) || o.isNull(k)) return false
        return when (val v = o.opt(k)) {
            is Boolean -> v
            is String -> v.equals("true", true)
            is Number -> v.toInt() != 0
            else -> false
        }
    }

    /**
     * A missing array gives an empty list; nulls, empty strings and the literal text "null" are
     * dropped, while other values are kept as optString renders them.
     */
    private fun stringList(o: JSONObject, k: String): List<String> {
        val arr = o.optJSONArray(k) ?: return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            if (arr.isNull(i)) continue
            val v = arr.optString(i, "")
            if (v.isNotEmpty() && v != "null") out += v
        }
        return out
    }
}
