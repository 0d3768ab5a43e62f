package com.welredor.android

/** An event's properties by key: strings, numbers, string lists or nested properties. */
class EventProperties private constructor(private val values: Map<String, Any>) {

    override fun toString(): String = values.toString()

    class Builder {
        private val values = LinkedHashMap<String, Any>()

        fun with(key: String, value: String?): Builder = put(key, value)

        fun with(key: String, value: Long): Builder = put(key, value)

        internal fun with(key: String, value: Double): Builder = put(key, value)

        fun with(key: String, value: EventProperties?): Builder = put(key, value)

        fun withStrings(key: String, value: List<String>): Builder = put(key, value.toList())

        fun build(): EventProperties = EventProperties(LinkedHashMap(values))

        /** A null value leaves the key out. */
        private fun put(key: String, value: Any?): Builder {
            if (value != null) {
                values[key] = value
            }
            return this
        }
    }

    companion object {
        /** Both sets of properties; on a key in both, [first]'s value wins. Null when both are null. */
        @JvmStatic
        fun merge(first: EventProperties?, second: EventProperties?): EventProperties? {
            if (first == null) return second
            if (second == null) return first
            return EventProperties(second.values + first.values)
        }
    }
}
