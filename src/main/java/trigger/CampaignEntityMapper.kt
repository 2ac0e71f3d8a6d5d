/*
 * Converts campaign records between CampaignEntity objects and rows of the
 * TRIGGERED_CAMPAIGN_PATHS table. Writing goes through toContentValues, which stores the module by
 * enum name and passes the campaign path and the last primary event, both as JSON text, through
 * EncryptionHelper.encrypt. Reading goes through getCampaignEntity, which reverses those steps by
 * column position. Every encrypt and decrypt call receives the context and SdkInstance this mapper
 * was built with. The list helpers walk a cursor from its first row and leave closing it to the
 * caller.
 */
package trigger

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import lh.EncryptionHelper
import org.json.JSONObject
import rg.SdkInstance
import sk.Module
import tk.CampaignEntity

/**
 * This class provides functionality to convert from one entity to another.
 */
class CampaignEntityMapper(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    /**
     * Map to save the [CampaignEntity] to [TRIGGERED_CAMPAIGN_PATHS] table
     */
    fun toContentValues(campaignEntity: CampaignEntity): ContentValues {
        // The keys must match the table's column names; a null lastPrimaryEvent becomes {} through
        // eventToJson, and that text is what gets encrypted.
        return ContentValues().apply {
            put("campaign_id", campaignEntity.campaignId)
            put("module", campaignEntity.module.name)
            put(
                "trigger_campaign_path",
                EncryptionHelper.encrypt(
                    context,
                    sdkInstance,
                    campaignEntity.campaignPath.toString()
                )
            )
            put("primary_event_time", campaignEntity.primaryEventTime)
            put("campaign_expiry_time", campaignEntity.campaignExpiryTime)
            put("time_for_secondary_event", campaignEntity.timeForSecondaryEvent)
            put("job_id", campaignEntity.jobId)
            put(
                "last_primary_event",
                EncryptionHelper.encrypt(
                    context,
                    sdkInstance,
                    eventToJson(campaignEntity.lastPrimaryEvent).toString()
                )
            )
        }
    }

    /**
     * Reads column 0 of each row, so the cursor must project job_id first, as
     * getAllJobIdsForModule does; a null or empty cursor gives an empty list.
     */
    fun getJobIds(cursor: Cursor?): List<Int> {
        if (cursor != null && cursor.moveToFirst()) {
            val jobIds = ArrayList<Int>()
            do {
                jobIds.add(cursor.getInt(0))
            } while (cursor.moveToNext())
            return jobIds
        }
        return emptyList()
    }

    /**
     * Builds one entity per row starting at the first; a null or empty cursor gives an empty list,
     * and a row that fails to decode throws out of the loop, discarding the rows already read.
     */
    fun getActiveCampaigns(cursor: Cursor?): List<CampaignEntity> {
        if (cursor != null && cursor.moveToFirst()) {
            val activeCampaigns = ArrayList<CampaignEntity>()
            do {
                activeCampaigns.add(getCampaignEntity(cursor))
            } while (cursor.moveToNext())
            return activeCampaigns
        }
        return emptyList()
    }

    /**
     * Reads columns 1 to 8 by position and never index 0, so the cursor's projection must put
     * campaign_id at 1 through last_primary_event at 8; an unknown module name makes
     * Module.valueOf throw, and decrypted text that is not JSON makes JSONObject throw.
     */
    fun getCampaignEntity(cursor: Cursor): CampaignEntity {
        return CampaignEntity(
            campaignId = cursor.getString(1),
            module = Module.valueOf(cursor.getString(2)),
            campaignPath = JSONObject(
                EncryptionHelper.decrypt(
                    context,
                    sdkInstance,
                    cursor.getString(3)
                )
            ),
            primaryEventTime = cursor.getLong(4),
            campaignExpiryTime = cursor.getLong(5),
            timeForSecondaryEvent = cursor.getLong(6),
            jobId = cursor.getInt(7),
            lastPrimaryEvent = eventFromJson(
                JSONObject(
                    EncryptionHelper.decrypt(
                        context,
                        sdkInstance,
                        cursor.getString(8)
                    )
                )
            )
        )
    }
}
