package com.mitavik.mobile.uicomponents.internal.di

/**
 * Provide entities from a lifecycle scope.
 */
internal class DependencyInstances(
    private val dependencies: Map<Class<out Any>, Any>
) {
    /**
     * Throws IllegalArgumentException for any class not among the listener's required
     * dependencies.
     */
    fun <T> getInstance(dependency: Class<T>): T =
        dependencies[dependency] as? T
            ?: throw IllegalArgumentException("Can't found dependency")
}

/** The locator shared by the capture view and the scenarios. */
internal val serviceLocator: LifecycleServiceLocator get() = LifecycleServiceLocatorKt.getServiceLocator()
