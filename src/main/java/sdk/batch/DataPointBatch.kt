package sdk.batch

import vg.DataPoint

/**
 * Model class for Data Points
 */
class DataPointBatch(
    val dataPoints: List<DataPoint>,
    val batchMeta: BatchMeta,
    val sdkIdentifiers: AssetLoader
)
