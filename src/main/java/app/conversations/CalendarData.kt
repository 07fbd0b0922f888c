/*
 * Turns a list of days, each with a date and its events, into a JSON object holding one "days"
 * array and back again, through the save and load of JsonStorage.BaseJsonStorage that the
 * companion extends. serialize writes each event under fixed keys and deserialize reads the same
 * keys, so the two must change together.
 */
package app.conversations

import org.json.JSONArray
import org.json.JSONObject

/** The events of a calendar export, bucketed per day, stored as JSON for ActivityPreviewCalendar and CalendarSection. */
class CalendarData(val days: List<Day>) : JsonStorage {

    /** icon is the calendar's colour; note is the heading line printed beside it, title the line below. */
    class Event(
        val icon: Int,
        val note: String?,
        val title: String?,
        val location: String?,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * date and the event start and end are stored as plain longs; no unit is fixed here.
     */
    class Day(val date: Long, val events: List<Event>)

    /**
     * The companion is also exposed to Java as the static READER field; write and read pass
     * straight to save and load.
     */
    companion object Writer : JsonStorage.BaseJsonStorage() {
        @JvmField
        val READER: Writer = this

        fun write(data: CalendarData, uri: android.net.Uri?) = save(data, uri)

        fun read(uri: android.net.Uri?): JsonStorage = load(uri)

        override fun serialize(storage: JsonStorage, json: JSONObject) {
            val days = JSONArray()
            for (day in (storage as CalendarData).days) {
                val events = JSONArray()
                for (event in day.events) {
                    // putOpt skips a null value, so a missing note, title or location leaves its
                    // key out instead of storing null.
                    events.put(
                        JSONObject()
                            .put("icon", event.icon)
                            .putOpt("note", event.note)
                            .putOpt("title", event.title)
                            .putOpt("location", event.location)
                            .put("start", event.startTime)
                            .put("end", event.endTime)
                    )
                }
                days.put(JSONObject().put("date", day.date).put("events", events))
            }
            json.put("days", days)
        }

        /** A missing or unreadable file gives no days. */
        override fun deserialize(json: JSONObject?): JsonStorage {
            // Only a missing "days" array falls back to no days; a day without "events", or an
            // event missing icon, start or end, makes the get calls throw JSONException.
            val days = json?.optJSONArray("days") ?: return CalendarData(emptyList())
            return CalendarData((0 until days.length()).map { i ->
                val day = days.getJSONObject(i)
                val events = day.getJSONArray("events")
                Day(day.getLong("date"), (0 until events.length()).map { j ->
                    val event = events.getJSONObject(j)
                    // has() pairs with putOpt in serialize: an absent key reads back as null, so a
                    // null field survives the round trip.
                    Event(
                        event.getInt("icon"),
                        if (event.has("note")) event.getString("note") else null,
                        if (event.has("title")) event.getString("title") else null,
                        if (event.has("location")) event.getString("location") else null,
                        event.getLong("start"),
                        event.getLong("end")
                    )
                })
            })
        }
    }
}
