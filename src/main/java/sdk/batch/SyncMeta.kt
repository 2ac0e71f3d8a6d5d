/*
 * Describes a scheduled sync by id, interval, type and optional PersistableBundle extras.
 */
package sdk.batch

import android.os.PersistableBundle

class SyncMeta(val id: Int, val syncInterval: Long, val syncType: String, val extras: PersistableBundle?) {

    override fun toString(): String {
        return "SyncMeta(id=$id, syncInterval=$syncInterval, syncType='$syncType', extras=$extras)"
    }

    /**
     * Omits the extras, which become null.
     */
    constructor(id: Int, syncInterval: Long, syncType: String) : this(id, syncInterval, syncType, null)
}
