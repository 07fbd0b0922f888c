/*
 * Maps a list of calls to a JSON object holding one "calls" array and back again. Each call's six
 * fields go under fixed keys that serialize and deserialize must share.
 */
package app.conversations

import org.json.JSONArray
import org.json.JSONObject

/** The calls of a call-log export, stored as JSON for ActivityPreviewCallLog and CallLogSection. */
class CallLogData(val calls: List<Call>) : JsonStorage {

    enum class CallType { INCOMING, OUTGOING, MISSED, UNKNOWN }

    class Call(
        val type: CallType,
        val name: String,
        val number: String,
        val label: String,
        val date: Long,
        val duration: Long
    )

    /** Stores the call type by constant name. */
    companion object Serializer : JsonStorage.BaseJsonStorage() {
        @JvmField
        val READER: Serializer = this

        fun read(uri: android.net.Uri?): JsonStorage = load(uri)

        override fun serialize(storage: JsonStorage, json: JSONObject) {
            val calls = JSONArray()
            for (call in (storage as CallLogData).calls) {
                calls.put(
                    JSONObject()
                        .put("type", call.type.name)
                        .put("name", call.name)
                        .put("number", call.number)
                        .put("label", call.label)
                        .put("date", call.date)
                        .put("duration", call.duration)
                )
            }
            json.put("calls", calls)
        }

        /** A missing or unreadable file gives an empty list. */
        override fun deserialize(json: JSONObject?): JsonStorage {
            val array = json?.optJSONArray("calls") ?: return CallLogData(emptyList())
            return CallLogData((0 until array.length()).map { i ->
                val call = array.getJSONObject(i)
                // valueOf throws IllegalArgumentException for a stored type name that is no longer
                // a constant, and each get call throws JSONException for a missing key; only an
                // absent "calls" array falls back to an empty list.
                Call(
                    CallType.valueOf(call.getString("type")),
                    call.getString("name"),
                    call.getString("number"),
                    call.getString("label"),
                    call.getLong("date"),
                    call.getLong("duration")
                )
            })
        }
    }
}
