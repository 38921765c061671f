package dev.valretro.data

private fun applyOps(events: List<Event>, ops: List<PendingOp>): List<Event> {
    if (ops.isEmpty()) return events
    val map = LinkedHashMap<String, Event>()
    events.forEach { map[it.id] = it }
    // Ops apply in list order, so the last op for an id wins; new ids append after existing
    // events.
    ops.forEach { if (it.delete) map.remove(it.event.id) else map[it.event.id] = it.event }
    return map.values.toList()
}

internal fun WeatherReport.matches(place: WeatherPlace, units: String): Boolean {
    val lat = latitude
    val lon = longitude
    return lat != null && lon != null && this.units == units &&
        kotlin.math.abs(lat - place.latitude) < 0.011 &&
        kotlin.math.abs(lon - place.longitude) < 0.011
}
