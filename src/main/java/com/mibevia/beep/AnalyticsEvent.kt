/*
 * Setters store parameters under fixed keys in insertion order and return the event for chaining;
 * setting a key again overwrites its value.
 */
package com.mibevia.beep

/** One analytics event: a name and its parameters. */
class AnalyticsEvent(val name: String) {
    val params = LinkedHashMap<String, Any?>()

    fun setFlag(flag: Boolean) = put("flag", flag)
    fun setCount(count: Int) = put("count", count)
    fun setValue(value: String?) = put("value", value)
    fun setAction(action: String?) = put("action", action)
    fun setLabel(label: String?) = put("label", label)
    fun setError(error: String?) = put("error", error)
    fun putInt(value: Int) = put("int", value)
    fun putString(value: String?) = put("string", value)

    private fun put(key: String, value: Any?): AnalyticsEvent {
        params[key] = value
        return this
    }

    /**
     * With no parameters this prints the bare name; otherwise it prints something like "click
     * {count=2}".
     */
    override fun toString() = if (params.isEmpty()) name else "$name $params"
}
