/*
 * Implements CampaignPathRepository on the TRIGGERED_CAMPAIGN_PATHS table reached through
 * dataAccessor.dbAdapter(), while the last scheduled job id lives in dataAccessor.preferences()
 * instead. Single-campaign operations match rows by campaign_id, and bulk operations filter by
 * module. Converting between entities and rows is left to a CampaignEntityMapper built from the
 * same context and sdkInstance. The database methods catch every Throwable, log it and fall back
 * to false, an empty list or no effect, so callers cannot tell a failed query from missing data.
 * Query methods close their cursor in finally, after the mapper has consumed it.
 */
package trigger

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import nh.TriggerColumns
import rg.SdkInstance
import sk.Module
import tk.CampaignEntity
import ug.DataAccessor
import ug.QueryParams
import ug.WhereClause

/**
 * This file contains the implementation of all the database-related functions to interact with any database operation
 */

class LocalCampaignPathRepository constructor(context: Context, private val dataAccessor: DataAccessor, private val sdkInstance: SdkInstance) :
    CampaignPathRepository {

    private val tag = "TriggerEvaluator_1.0.0_LocalRepositoryImpl"

    /**
     * Built once from the constructor's context, so every save and read here encrypts and decrypts
     * through the same sdkInstance.
     */
    private val mapper = CampaignEntityMapper(context, sdkInstance)

    override fun isCampaignPathExist(campaignId: String): Boolean {
        this.sdkInstance.logger.print { "$tag isCampaignPathExist() : $campaignId" }
        var cursor: Cursor? = null
        try {
            cursor = dataAccessor.dbAdapter().query(
                "TRIGGERED_CAMPAIGN_PATHS",
                QueryParams(
                    columnNames = TriggerColumns.ALL,
                    whereClause = WhereClause(
                        whereClause = "campaign_id = ? ",
                        whereArgs = arrayOf(campaignId)
                    )
                )
            )

            // Only the presence of a first row matters, so several rows for one campaign_id still
            // give true.
            if (cursor != null && cursor.moveToFirst()) {
                this.sdkInstance.logger.print { "$tag isCampaignPathExist() : path for $campaignId exists" }
                // The finally block still runs and closes the cursor before this value reaches the
                // caller.
                return true
            }
        } catch (e: Throwable) {
            // A failed query is logged and falls through to the false result below, so an error
            // reads the same as no stored path.
            this.sdkInstance.logger.log(1, e) {
                "$tag isCampaignPathExist() : "
            }
        } finally {
            cursor?.close()
        }

        this.sdkInstance.logger.print {
            "$tag isCampaignPathExist() : path for $campaignId not exists"
        }
        return false
    }

    /**
     * Map to save the [CampaignEntity] to [TRIGGERED_CAMPAIGN_PATHS] table
     */
    override fun saveCampaign(campaignEntity: CampaignEntity) {
        try {
            sdkInstance.logger.print { "$tag saveCampaignForModule() : $campaignEntity" }
            // A plain insert with no existence check, so saving the same campaignId twice leaves
            // two rows, and updateCampaign and deleteCampaign then act on both.
            dataAccessor.dbAdapter().insert(
                "TRIGGERED_CAMPAIGN_PATHS",
                mapper.toContentValues(campaignEntity)
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag saveCampaignForModule() : "
            }
        }
    }

    override fun updateExpiryTime(campaignId: String, expiryTime: Long) {
        try {
            sdkInstance.logger.print { "$tag updateExpiryTimeForCampaign() : $campaignId, $expiryTime" }
            val contentValues = ContentValues()
            contentValues.put("campaign_expiry_time", expiryTime)
            // Only campaign_expiry_time changes and every other column keeps its stored value; an
            // unknown campaignId matches no row.
            dataAccessor.dbAdapter().update(
                "TRIGGERED_CAMPAIGN_PATHS",
                contentValues,
                WhereClause(
                    whereClause = "campaign_id = ?",
                    whereArgs = arrayOf(campaignId)
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag updateExpiryTimeForCampaign() : "
            }
        }
    }

    /**
     * Saves the last scheduled jobId
     */
    override fun saveLastScheduledJobId(jobId: Int) {
        // Unlike the database methods, this has no try/catch, so a failure from preferences()
        // reaches the caller.
        sdkInstance.logger.print { "$tag saveLastScheduledJobId() : $jobId" }
        dataAccessor.preferences().putInt("evl_trg_last_scheduled_job", jobId)
    }

    /**
     * Accessor for the last scheduled job id. Returns -1 if none is saved
     */
    override fun getLastScheduledJobId(): Int {
        sdkInstance.logger.print { "$tag getLastScheduledJobId() : " }
        // -1 is returned when the key has never been written.
        val lastScheduledJobId = dataAccessor.preferences().getInt("evl_trg_last_scheduled_job", -1)
        sdkInstance.logger.print { "$tag getLastScheduledJobId() : lastScheduledJobId = $lastScheduledJobId" }
        return lastScheduledJobId
    }

    /**
     * Delete all the campaigns stored in the Local Repository for this Module.
     */
    override fun deleteAllCampaignsForModule(module: Module) {
        try {
            sdkInstance.logger.print { "$tag deleteAllCampaignsForModule() : $module" }
            // Removes every row whose module column equals module.toString(), whichever campaign
            // it belongs to.
            dataAccessor.dbAdapter().delete(
                "TRIGGERED_CAMPAIGN_PATHS",
                WhereClause(
                    whereClause = "module = ? ",
                    whereArgs = arrayOf(module.toString())
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deleteAllCampaignsForModule() : "
            }
        }
    }

    /**
     * Updates the stored [CampaignEntity] matching its campaignId
     */
    override fun updateCampaign(campaignEntity: CampaignEntity) {
        try {
            sdkInstance.logger.print { "$tag updateCampaignForModule() : $campaignEntity" }
            // Rewrites every mapped column, re-encrypting the path and the last event, on rows
            // whose campaign_id matches; a campaign that was never saved is not inserted here.
            dataAccessor.dbAdapter().update(
                "TRIGGERED_CAMPAIGN_PATHS",
                mapper.toContentValues(campaignEntity),
                WhereClause(
                    whereClause = "campaign_id = ?",
                    whereArgs = arrayOf(campaignEntity.campaignId)
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag updateCampaignForModule() : "
            }
        }
    }

    override fun getAllJobIdsForModule(module: Module): List<Int> {
        sdkInstance.logger.print { "$tag getAllJobIdsForModule() : $module" }
        var cursor: Cursor? = null
        try {
            // Projects only job_id so that mapper.getJobIds can read it as column 0.
            cursor = dataAccessor.dbAdapter().query(
                "TRIGGERED_CAMPAIGN_PATHS",
                QueryParams(
                    columnNames = arrayOf("job_id"),
                    whereClause = WhereClause(
                        whereClause = "module = ? ",
                        whereArgs = arrayOf(module.toString())
                    )
                )
            )
            // The mapper copies every job id into a list before finally closes the cursor, so the
            // returned list does not depend on the cursor.
            return mapper.getJobIds(cursor)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag getAllJobIdsForModule() : "
            }
        } finally {
            cursor?.close()
        }
        // Reached only when the query or the mapping threw.
        return emptyList()
    }

    override fun getActiveCampaignsForModule(module: Module): List<CampaignEntity> {
        sdkInstance.logger.print { "$tag getActiveCampaignsForModule() : $module" }
        var cursor: Cursor? = null
        try {
            // TriggerColumns.ALL supplies the positional layout that getCampaignEntity reads
            // columns 1 to 8 from.
            cursor = dataAccessor.dbAdapter().query(
                "TRIGGERED_CAMPAIGN_PATHS",
                QueryParams(
                    columnNames = TriggerColumns.ALL,
                    whereClause = WhereClause(
                        whereClause = "module = ? ",
                        whereArgs = arrayOf(module.toString())
                    )
                )
            )
            // One row that fails to decrypt or parse aborts the whole read, and the catch below
            // returns an empty list rather than the rows that did decode.
            return mapper.getActiveCampaigns(cursor)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag getActiveCampaignsForModule() : "
            }
        } finally {
            cursor?.close()
        }
        return emptyList()
    }

    override fun deleteCampaign(campaignId: String) {
        try {
            sdkInstance.logger.print { "$tag deleteCampaign() : $campaignId" }
            // Matches on campaign_id alone, whatever the row's module.
            dataAccessor.dbAdapter().delete(
                "TRIGGERED_CAMPAIGN_PATHS",
                WhereClause(
                    whereClause = "campaign_id = ?",
                    whereArgs = arrayOf(campaignId)
                )
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) {
                "$tag deleteCampaign() : "
            }
        }
    }
}
