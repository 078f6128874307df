/*
 * Holds the type and msgId of a custom notification, which Gson fills from JSON keys of the same
 * names. Both stay null until filled. Only msgId can be read from outside, and equality and
 * hashing compare both fields.
 */
package art.shuoshuo.app.nim

import com.google.gson.annotations.SerializedName

class CustomNotificationContent() {
    @SerializedName("type")
    private var type: String? = null

    @SerializedName("msgId")
    var msgId: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomNotificationContent) return false

        if (type != other.type) return false
        if (msgId != other.msgId) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field adds 0 to the hash.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (msgId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CustomNotificationContentModel(type=$type, msgId=$msgId)"
    }
}
