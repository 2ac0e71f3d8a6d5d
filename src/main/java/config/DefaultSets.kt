/*
 * Shared empty sets used as default arguments by the config factories.
 */
package config

object DefaultSets {
    val noActivityClasses: Set<Class<*>> = emptySet()

    val noActivityClassesForTracking: Set<Class<*>> = emptySet()

    val noPackages: Set<String> = emptySet()
}
