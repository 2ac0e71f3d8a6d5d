package trigger

import sk.Module
import tk.CampaignEntity

/**
 * This interface provides all the database-related functions to evaluate any dat-repository
 */
interface CampaignPathRepository {

    /**
     * Returns true if the campaign path for the current campaignId is already stored in the database
     */
    fun isCampaignPathExist(campaignId: String): Boolean

    /**
     * Saves the CampaignEntity in the database for the Campaign
     */
    fun saveCampaign(campaignEntity: CampaignEntity)

    /**
     * Update the expiry time against the specified campaignId
     */
    fun updateExpiryTime(campaignId: String, expiryTime: Long)

    /**
     * Saves the last scheduled jobId
     */
    fun saveLastScheduledJobId(jobId: Int)

    /**
     * Accessor for the last scheduled job id. Returns -1 if none is saved
     */
    fun getLastScheduledJobId(): Int

    /**
     * Delete all the campaigns stored in the Local Repository for this Module.
     */
    fun deleteAllCampaignsForModule(module: Module)

    /**
     * Updates the stored [CampaignEntity] matching its campaignId
     */
    fun updateCampaign(campaignEntity: CampaignEntity)

    /**
     * Returns the job id of every stored path for the module.
     */
    fun getAllJobIdsForModule(module: Module): List<Int>

    /**
     * Returns every stored path for the module, with its fields decoded.
     */
    fun getActiveCampaignsForModule(module: Module): List<CampaignEntity>

    /**
     * Removes the stored path for campaignId. If no row matches, the table is unchanged.
     */
    fun deleteCampaign(campaignId: String)
}
