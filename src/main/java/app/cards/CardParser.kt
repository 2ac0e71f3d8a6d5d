/*
 * Converts server card JSON into CardPayload objects, turns payloads into CardEntity rows, and
 * turns stored CardEntity rows back into CardMeta. The path goes cardDataFromJson, then
 * cardDataToCardModel for a new card or mergeCard for one already saved. cardDataFromJson,
 * cardMetaFromCardModel and cardDataToCardModel catch exceptions, log them and return null, and
 * their list variants skip those nulls, so one bad card does not stop a batch. mergeCard and
 * parseDisplayControl do not catch, so their exceptions reach the caller.
 */
package app.cards

import model.CardEntity
import model.CardMeta
import model.CardPayload
import model.GlobalCampaignState
import campaign.CampaignState
import campaign.DisplayControl
import campaign.ShowTime
import campaign.VisibilityStatus
import logger.Logger
import utils.JsonUtils
import utils.TimeUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

internal class CardParser(
    private val logger: Logger
) {

/**
 * Prefix put on every log message written by this class.
 */
private val tag = "CardsCore_2.0.1_CardParser"

/**
 * Needs both "id" and "display_controls", or getString and getJSONObject throw and the method
 * returns null; the whole JSON is kept as campaignPayload so later steps can read status, category
 * and updated_at from it.
 */
fun cardDataFromJson(
        cardJson: JSONObject
    ): CardPayload? {
        try {
            val cardId = cardJson.getString("id")
            // optJSONObject gives null when user_activity is missing or not an object, and
            // parseActivity then fills in defaults.
            val activityJson = cardJson.optJSONObject("user_activity")
            val activity = parseActivity(activityJson)
            val displayControlJson = cardJson.getJSONObject("display_controls")
            val displayControls = parseDisplayControl(displayControlJson)
            return CardPayload(
                cardId = cardId,
                globalCampaignState = activity,
                displayControl = displayControls,
                campaignPayload = cardJson
            )
        } catch (e: Exception) {
            logger.log(1, e) { "$tag cardDataFromJson() : " }
        }
        return null
    }

    /**
     * Keeps the array order, but cards that fail to parse are left out, so the list can be shorter
     * than the array.
     */
    fun cardsDataFromJson(cardsArray: JSONArray): List<CardPayload> {
        val cardsDataList = mutableListOf<CardPayload>()
        for (i in 0 until cardsArray.length()) {
            val cardData = cardsArray.getJSONObject((i))
            val cardDataHolder = cardDataFromJson(cardData)
            cardDataHolder?.let { cardsDataList.add(it) }
        }
        return cardsDataList
    }

    /**
     * Display control and meta data are parsed again from the stored campaignPayload rather than
     * read from entity fields, so a payload without display_controls makes this return null.
     */
    private fun cardMetaFromCardModel(
        cardEntity: CardEntity
    ): CardMeta? {
        try {
            val id = cardEntity.id
            val cardId = cardEntity.cardId
            val category = cardEntity.category
            val isPinned = cardEntity.isPin
            val campaignState = cardEntity.campaignState
            val updatedAt = cardEntity.updatedAt


            val displayControlJson = cardEntity.campaignPayload.getJSONObject("display_controls")
            val displayControl = parseDisplayControl(displayControlJson)

            // A missing meta_data key gives an empty map.
            val metaData = parseMetaData(cardEntity.campaignPayload)
            val isActive = cardEntity.isActive


            val displayLimit = cardEntity.displayLimit
            val campaignPayload = cardEntity.campaignPayload

            return CardMeta(
                id,
                cardId,
                category,
                isPinned,
                campaignState,
                updatedAt,
                displayControl,
                metaData,
                isActive,
                displayLimit,
                campaignPayload
            )
        } catch (e: Exception) {
            logger.log(1, e) { "$tag cardMetaFromCardModel() : " }
        }
        return null
    }

    /**
     * Entities that fail to convert are dropped, and the rest keep the input order.
     */
    fun cardMetaFromCardModel(
        cardEntityList: List<CardEntity>
    ): List<CardMeta> {
        val metas = mutableListOf<CardMeta>()
        for (entry in cardEntityList) {
            val cardMeta = cardMetaFromCardModel(entry)
            cardMeta?.let { metas.add(it) }
        }
        return metas
    }

    /**
     * Builds an entity for a card with no saved row: id is -1L, isActive is true, isClicked is
     * false and lastAggregatedDeliveredAt is 0. Any missing or bad status or updated_at throws,
     * which is caught, so the method returns null.
     */
    fun cardDataToCardModel(
        cardPayload: CardPayload,
        uniqueId: String
    ): CardEntity? {
        try {
            // load existing value
            val currIsClicked = cardPayload.globalCampaignState.isClicked
            val currLastSeen = cardPayload.globalCampaignState.seenCount
            val currLastSent = cardPayload.globalCampaignState.deliveredCount

            // Adds the show counts of every other id and leaves out this uniqueId, starting from
            // 0; for example, showCounts {"a":2,"b":3} with uniqueId "a" gives 3.
            val currLocalCount =
                sumCountsExcluding(
                    seedCount = 0,
                    cardData = cardPayload,
                    excludeId = uniqueId
                )

            val campaignUserData =
                CampaignState(
                    lastAggregatedDeliveredAt = 0L,
                    isClicked = currIsClicked,
                    seenCount = currLastSeen,
                    deliveredCount = currLastSent,
                    localCount = currLocalCount
                )

            val cardId = cardPayload.cardId
            // The status is upper-cased before valueOf, so it must match a VisibilityStatus
            // constant name ignoring case; otherwise valueOf throws IllegalArgumentException.
            val visibilityStatus = VisibilityStatus.valueOf(
                cardPayload.campaignPayload.getString("status").uppercase()
            )
            // Category is optional here and defaults to "", but mergeCard reads it with getString
            // and needs it.
            val category = cardPayload.campaignPayload.optString("category", "")
            val updatedAt = cardPayload.campaignPayload.getLong("updated_at")
            val campaignPayload = cardPayload.campaignPayload
            val isPin = cardPayload.displayControl.isPin
            // The payload activity is given first, so its seen and delivered times win over the
            // local ones in computeDisplayLimit.
            val displayLimit = computeDisplayLimit(cardPayload.displayControl, cardPayload.globalCampaignState, campaignUserData)
            val priority = cardPayload.campaignPayload.optInt("priority", 0)
            return CardEntity(
                id = -1L,
                cardId = cardId,
                cardStatus = visibilityStatus,
                category = category,
                updatedAt = updatedAt,
                campaignPayload = campaignPayload,
                isPin = isPin,
                campaignState = campaignUserData,
                displayLimit = displayLimit,
                isActive = true,
                isClicked = false,
                priority = priority
            )
        } catch (e: Exception) {
            logger.log(1, e) { "$tag cardDataToCardModel() : " }
        }
        return null
    }

    /**
     * Payloads that fail to convert are left out; all the others share the same uniqueId.
     */
    fun cardsDataToCardModel(
        cardPayloadList: List<CardPayload>,
        uniqueId: String
    ): List<CardEntity> {
        val cardModelList = mutableListOf<CardEntity>()
        for (cardData in cardPayloadList) {
            val cardModel = cardDataToCardModel(
                cardData, uniqueId
            )
            cardModel?.let { cardModelList.add(it) }
        }
        return cardModelList
    }

    /**
     * Each numeric limit defaults to -1, which computeDisplayLimit treats as not set; if show_time
     * is present but lacks start_time or end_time, parseShowTime throws out of this method.
     */
    fun parseDisplayControl(displayJson: JSONObject): DisplayControl {
        return DisplayControl(
            expireAt = displayJson.optLong("expire_at", -1),
            expireAfterSeen = displayJson.optLong("expire_after_seen", -1),
            expireAfterDelivered = displayJson.optLong("expire_after_delivered", -1),
            maxTimesToShow = displayJson.optLong("max_times_to_show", -1),
            isPin = displayJson.optBoolean("is_pin", false),
            showTime = parseShowTime(displayJson.optJSONObject("show_time"))
        )
    }

    /**
     * Picks one rule in order: a fixed expireAt wins, then expireAfterSeen, then
     * expireAfterDelivered, and -1 means no limit. For example, expireAt -1, expireAfterSeen 5000
     * and activity.seenCount 1000 give 6000.
     */
    private fun computeDisplayLimit(
        displayControl: DisplayControl,
        activity: GlobalCampaignState,
        campaignState: CampaignState
    ): Long {
        return if (
            displayControl.expireAt == -1L &&
            displayControl.expireAfterSeen == -1L &&
            displayControl.expireAfterDelivered == -1L
        ) {
            -1L
        } else if (displayControl.expireAt != -1L) {
            displayControl.expireAt
        } else if (displayControl.expireAfterSeen != -1L) {
            // The server's seen time is used when it is known, and only otherwise the local
            // campaign state.
            if (activity.seenCount != -1L) {
                activity.seenCount + displayControl.expireAfterSeen
            } else {
                campaignState.seenCount + displayControl.expireAfterSeen
            }
        } else if (displayControl.expireAfterDelivered != -1L) {
            // Returns -1 when neither the server nor the local state has a delivered time.
            if (activity.deliveredCount != -1L) {
                activity.deliveredCount + displayControl.expireAfterDelivered
            } else if (
                campaignState
                    .deliveredCount != -1L
            ) {
                campaignState.deliveredCount + displayControl.expireAfterDelivered
            } else {
                -1L
            }
        } else {
            -1L
        }
    }

    /**
     * Starts at seedCount and adds each showCounts value whose key is not excludeId.
     */
    private fun sumCountsExcluding(
        seedCount: Long,
        cardData: CardPayload,
        excludeId: String
    ): Long {
        var sum = seedCount
        for ((id, count) in cardData.globalCampaignState.showCounts) {
            if (id != excludeId) {
                sum += count
            }
        }
        return sum
    }

    /**
     * With no activity object, seen and delivered are both -1 and showCounts is empty; with an
     * object but no first_delivered, the delivered time falls back to the current time, not -1.
     */
    private fun parseActivity(activityJson: JSONObject?): GlobalCampaignState {
        // default
        if (activityJson == null) return GlobalCampaignState(
            showCounts = emptyMap(),
            isClicked = false,
            seenCount = -1,
            deliveredCount = -1L
        )

        return GlobalCampaignState(
            showCounts = jsonToCountMap(activityJson.optJSONObject("show_count")),
            isClicked = activityJson.optBoolean("is_clicked", false),
            seenCount = activityJson.optLong("first_seen", -1L),
            deliveredCount = activityJson.optLong("first_delivered", TimeUtils.currentMillis())
        )
    }

    /**
     * Each value must read as a long; the first value that does not stops the loop and logs, and
     * the method returns the entries read so far.
     */
    private fun jsonToCountMap(payloadJson: JSONObject?): Map<String, Long> {
        if (payloadJson == null || payloadJson.length() == 0) return HashMap()
        val map = HashMap<String, Long>(payloadJson.length())
        val i = payloadJson.keys()
        try {
            while (i.hasNext()) {
                val key = i.next()
                val count = payloadJson.getLong(key)
                map[key] = count
            }
        } catch (
            e: Exception
        ) {
            logger.log(1, e) { "$tag jsonToMap() : " }
        }
        return map
    }

    /**
     * has() only checks the key, so a meta_data value that is not an object makes getJSONObject
     * throw, which the caller catches.
     */
    private fun parseMetaData(campaignPayload: JSONObject): Map<String, Any> {
        return if (!campaignPayload.has("meta_data")) {
            emptyMap()
        } else {
            val metaDataJson = campaignPayload
                .getJSONObject("meta_data")
            JsonUtils.jsonToMap(metaDataJson)
        }
    }

    /**
     * A missing show_time gives empty start and end strings.
     */
    private fun parseShowTime(showTimeJson: JSONObject?): ShowTime {
        // default
        if (showTimeJson == null) {
            return ShowTime(
                startTime = "",
                endTime = ""
            )
        }
        val startTime = showTimeJson.getString("start_time")
        val endTime = showTimeJson.getString("end_time")
        return ShowTime(
            startTime = startTime,
            endTime = endTime
        )
    }

    /**
     * Combines a fresh payload with the saved entity of the same card, keeping the saved id,
     * isActive and isClicked. Nothing is caught here, so a bad status, category or updated_at
     * throws to the caller.
     */
    fun mergeCard(
        cardPayload: CardPayload,
        savedCard: CardEntity,
        uniqueId: String
    ): CardEntity {
        // Adds the other ids' show counts onto the saved localCount; for example, saved localCount
        // 4 and showCounts {"a":2,"b":3} with uniqueId "a" give 7.
        val localCount = sumCountsExcluding(
            seedCount = savedCard.campaignState.localCount,
            cardData = cardPayload,
            excludeId = uniqueId
        )

        // The localCount from before this merge is stored as lastAggregatedDeliveredAt.
        val currLocalCount = savedCard.campaignState.localCount
        // Once either side reports a click, the card stays clicked.
        val currIsClicked = cardPayload.globalCampaignState.isClicked || savedCard.campaignState.isClicked
        // Keeps the smaller seen time, so a -1 on either side wins over a real time; for example,
        // saved 1000 and payload -1 give -1.
        val currLastSeen = if (savedCard.campaignState.seenCount < cardPayload.globalCampaignState.seenCount) savedCard.campaignState.seenCount else cardPayload.globalCampaignState.seenCount
        // Delivered time uses the same smaller-value rule as the seen time.
        val currLastSent = if (cardPayload.globalCampaignState.deliveredCount < savedCard.campaignState.deliveredCount) cardPayload.globalCampaignState.deliveredCount else savedCard.campaignState.deliveredCount

        val updatedCampaignState = CampaignState(
            lastAggregatedDeliveredAt = currLocalCount,
            isClicked = currIsClicked,
            seenCount = currLastSeen,
            deliveredCount = currLastSent,
            localCount = localCount
        )

        val id = savedCard.id
        val cardId = cardPayload.cardId
        val status = VisibilityStatus.valueOf(cardPayload.campaignPayload.getString("status").uppercase())
        val category = cardPayload.campaignPayload.getString("category")
        val updatedAt = cardPayload.campaignPayload.getLong("updated_at")
        val campaignPayload = cardPayload.campaignPayload
        // A clicked card is always unpinned, whatever the payload's is_pin says.
        val isPin = if (updatedCampaignState.isClicked) false else cardPayload.displayControl.isPin
        // The display limit is computed again from the merged state, so a server time still wins
        // over the merged local one.
        val displayLimit = computeDisplayLimit(cardPayload.displayControl, cardPayload.globalCampaignState, updatedCampaignState)
        val isActive = savedCard.isActive
        val wasClicked = savedCard.isClicked
        val priority = cardPayload.campaignPayload.optInt("priority", 0)
        return CardEntity(
            id = id,
            cardId = cardId,
            cardStatus = status,
            category = category,
            updatedAt = updatedAt,
            campaignPayload = campaignPayload,
            isPin = isPin,
            campaignState = updatedCampaignState,
            displayLimit = displayLimit,
            isActive = isActive,
            isClicked = wasClicked,
            priority = priority
        )
    }
}
