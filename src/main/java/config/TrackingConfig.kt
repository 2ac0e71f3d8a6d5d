/*
 * Collects tracking switches for carrier and device attributes, the activity classes to leave out,
 * and a PackageFilterConfig for screen-name tracking. At construction, the class names of the
 * given activities go into optOutActivityNames together with the permission activity name from
 * PermissionOptOutActivityNames.
 */
package config

class TrackingConfig(val isCarrierTrackingEnabled: Boolean,
                     val isDeviceAttributeTrackingEnabled: Boolean,
                     val optOutActivities: Set<Class<*>>?,
                     val screenNameTrackingConfig: PackageFilterConfig) {

    val optOutActivityNames: MutableSet<String> = mutableSetOf()

    /**
     * Property initializers run before init, so optOutActivityNames already exists here. With a
     * null or empty set, it ends up holding only the one permission activity name.
     */
    init {
        if (optOutActivities != null) {
            optOutActivities.forEach { optOutActivityNames.add(it.name) }
        }

        optOutActivityNames.addAll(PermissionOptOutActivityNames.activityNames)
    }

    /**
     * Serves callers without a screen-name filter. It delegates to the primary constructor with
     * PackageFilterConfig.default(), so the init block still runs.
     */
    constructor(isCarrierTrackingEnabled: Boolean,
                isDeviceAttributeTrackingEnabled: Boolean,
                optOutActivities: Set<Class<*>>?)
            :
            this(isCarrierTrackingEnabled,
                isDeviceAttributeTrackingEnabled,
                optOutActivities,
                PackageFilterConfig.default())

    companion object {
        @JvmStatic
        fun default(): TrackingConfig {
            return TrackingConfig(
                isCarrierTrackingEnabled = true,
                isDeviceAttributeTrackingEnabled = true,
                optOutActivities = DefaultSets.noActivityClassesForTracking,
                screenNameTrackingConfig = PackageFilterConfig.default()
            )
        }
    }

    override fun toString(): String {
        // Prints the derived class names, not the optOutActivities Class objects themselves.
        return "(isCarrierTrackingEnabled=$isCarrierTrackingEnabled, " +
                "isDeviceAttributeTrackingEnabled=$isDeviceAttributeTrackingEnabled, " +
                "optedOutActivityNames=$optOutActivityNames," +
                "screenNameTrackingConfig=$screenNameTrackingConfig)"
    }
}
