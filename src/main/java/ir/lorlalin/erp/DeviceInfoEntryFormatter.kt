/*
 * Turns one string map entry into a quoted pair such as "a":"b".
 */
package ir.lorlalin.erp

private object DeviceInfoEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        "\"${entry.key}\":\"${entry.value}\""
}
