/*
 * Pairs a package-filtering switch with whitelisted package names. default() disables filtering
 * and uses DefaultSets.noPackages; TrackingConfig uses this class for screen-name tracking.
 */
package config

class PackageFilterConfig(val isPackageFilteringEnabled: Boolean,
                          val whitelistedPackages: Set<String>) {

    companion object {

        @JvmStatic
        fun default(): PackageFilterConfig {
            return PackageFilterConfig(isPackageFilteringEnabled = false,
                whitelistedPackages = DefaultSets.noPackages)
        }
    }

    override fun toString(): String {
        // joinToString separates with ", ", so {a, b} prints as whitelistedPackages=a, b.
        return "(isPackageFilteringEnabled=$isPackageFilteringEnabled, " +
                "whitelistedPackages=${whitelistedPackages.joinToString()})"
    }
}
