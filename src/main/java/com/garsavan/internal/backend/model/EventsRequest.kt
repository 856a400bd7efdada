/*
 * Serializable request body wrapping a list of events, whose toString prints each event between
 * brackets.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsRequest(val events: List<Event>) {
    override fun toString(): String = """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n")}
        |  ]
        """.trimMargin()
}
