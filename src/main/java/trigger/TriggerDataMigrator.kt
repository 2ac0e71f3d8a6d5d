/*
 * Copies every TRIGGERED_CAMPAIGN_PATHS row from the unencrypted adapter to the encrypted one.
 * Each row is decoded by a mapper bound to the unencrypted SdkInstance and re-encoded by one bound
 * to the encrypted SdkInstance, so the path and last event are encrypted again for the
 * destination. Source rows are not deleted, and migrate() does all the work in a single call.
 */
package trigger

import android.content.Context
import android.database.Cursor
import mh.DbAdapter
import nh.TriggerColumns
import rg.SdkInstance
import ug.QueryParams

/**
 * This class performs data migration between encrypted and non-encrypted data.
 */
class TriggerDataMigrator(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {

    private val tag = "TriggerEvaluator_1.0.0_DatabaseMigrationHandler"

    private val unencryptedMapper = CampaignEntityMapper(context, unencryptedSdkInstance)

    private val encryptedMapper = CampaignEntityMapper(context, encryptedSdkInstance)

    fun migrate() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.print {
                "$tag migrateTriggeredCampaignPathForModule() : will migrate data"
            }

            // A null where clause selects every row, across all modules.
            cursor = unencryptedDbAdapter.query(
                "TRIGGERED_CAMPAIGN_PATHS",
                QueryParams(columnNames = TriggerColumns.ALL, whereClause = null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                // Rows are inserted one at a time with no visible transaction; if any row throws,
                // the loop stops, rows already inserted remain in the encrypted database, the
                // remaining rows are skipped and the error is only logged.
                do {
                    val campaignEntity = unencryptedMapper.getCampaignEntity(cursor)
                    encryptedDbAdapter.insert(
                        "TRIGGERED_CAMPAIGN_PATHS",
                        encryptedMapper.toContentValues(campaignEntity)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.print {
                "$tag migrateTriggeredCampaignPathForModule() : migration completed"
            }
        } catch (t: Throwable) {
            encryptedSdkInstance.logger.log(1, t) {
                "$tag migrateTriggeredCampaignPathForModule() : "
            }
        } finally {
            cursor?.close()
        }
    }
}
