/*
 * Builds the set of opted-out activity class names from the caller's classes plus the fixed
 * DefaultOptOutActivityNames.
 */
package config

class OptOutConfig(val optOutActivities: Set<Class<*>>?) {
    val activityNames: MutableSet<String> = mutableSetOf()

    /**
     * A null set adds nothing, but the defaults are always merged, so activityNames is never empty
     * after construction; duplicate names collapse because it is a set.
     */
    init {
        if (optOutActivities != null) {
            optOutActivities.forEach { activityNames.add(it.name) }
        }

        activityNames.addAll(DefaultOptOutActivityNames.activityNames)
    }

    companion object {
        @JvmStatic
        fun default(): OptOutConfig {
            return OptOutConfig(DefaultSets.noActivityClasses)
        }
    }

    override fun toString(): String {
        return "(optOutActivities=$optOutActivities, activityNames=$activityNames)"
    }
}
