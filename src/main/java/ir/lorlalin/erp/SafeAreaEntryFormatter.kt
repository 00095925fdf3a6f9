/*
 * Formats a map entry as a quoted key followed by its unquoted value.
 */
package ir.lorlalin.erp

private object SafeAreaEntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence =
        "\"${entry.key}\":${entry.value}"
}
