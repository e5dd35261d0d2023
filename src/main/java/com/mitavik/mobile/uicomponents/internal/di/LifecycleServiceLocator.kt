/*
 * Hands out instances to listeners per lifecycle scope, on the main thread: a scope must be opened
 * by name before addDependency stores an instance under its class. After each add, any listener
 * whose full required set is now present, and not yet notified, gets a DependencyInstances limited
 * to those classes. closeScope drops that scope's instances, and notified listeners that lost one
 * are told to release.
 */
package com.mitavik.mobile.uicomponents.internal.di

import androidx.annotation.MainThread

/**
 * A service locator where lifecycle scopes can request entities and provide.
 */
@MainThread
internal class LifecycleServiceLocator {
    /**
     * The per-listener flag keeps each callback from firing again until the availability state
     * flips.
     */
    private val listenerToInfoMap: MutableMap<Listener, ListenerInfo> = mutableMapOf()
    private val scopeToDependenciesMap: MutableMap<String, MutableSet<Class<*>>> = mutableMapOf()
    private val dependencyToInstanceMap: MutableMap<Class<*>, Any> = mutableMapOf()

    private fun checkDependenciesAvailable() {
        listenerToInfoMap.keys.forEach(::checkDependenciesAvailable)
    }

    private fun checkDependenciesAvailable(listener: Listener) {
        val listenerInfo = listenerToInfoMap.getValue(listener)
        // The flag check means adding an unrelated dependency does not notify a listener a second
        // time.
        if (!listenerInfo.isDependenciesAvailable && isDependenciesAvailable(listenerInfo.dependencies)) {
            listenerInfo.isDependenciesAvailable = true
            listener.onDependenciesAvailable(createDependencyInstances(listenerInfo.dependencies))
        }
    }

    private fun checkDependenciesMustBeReleased() {
        listenerToInfoMap.keys.forEach(::checkDependenciesMustBeReleased)
    }

    private fun checkDependenciesMustBeReleased(listener: Listener) {
        val listenerInfo = listenerToInfoMap.getValue(listener)
        if (listenerInfo.isDependenciesAvailable && !isDependenciesAvailable(listenerInfo.dependencies)) {
            listenerInfo.isDependenciesAvailable = false
            listener.onDependenciesMustBeReleased()
        }
    }

    /**
     * getValue cannot fail here, because this is only called once isDependenciesAvailable has
     * returned true for the same set.
     */
    private fun createDependencyInstances(dependencies: Set<Class<*>>) =
        DependencyInstances(dependencies
            .associate { dependency -> dependency to dependencyToInstanceMap.getValue(dependency) })

    /**
     * An empty set yields true, so a listener with no requirements is notified as soon as it
     * registers.
     */
    private fun isDependenciesAvailable(dependencies: Set<Class<*>>) =
        dependencies.all { dependency -> dependency in dependencyToInstanceMap }

    fun <T> addDependency(dependency: Class<T>, instance: T, scope: String) {
        // Throws unless openScope was called for this name first.
        val dependenciesInScope = scopeToDependenciesMap.get(scope)
            ?: throw IllegalStateException("Scope isn't opened")
        dependenciesInScope.add(dependency)
        // Replaces any instance already stored for the class; listeners already notified are not
        // called again with it.
        dependencyToInstanceMap.put(dependency, instance as Any)
        checkDependenciesAvailable()
    }

    /**
     * Closing an unknown or already closed scope does nothing.
     */
    fun closeScope(scope: String) {
        scopeToDependenciesMap.get(scope)?.let { dependenciesInScope ->
            dependenciesInScope.forEach { dependency ->
                dependencyToInstanceMap.remove(dependency)
            }
            scopeToDependenciesMap.remove(scope)
            checkDependenciesMustBeReleased()
        }
    }

    fun openScope(scope: String) {
        if (!scopeToDependenciesMap.containsKey(scope)) {
            scopeToDependenciesMap.put(scope, mutableSetOf())
        }
    }

    fun registerListener(listener: Listener, requiredDependencies: Set<Class<*>>) {
        // Registering the same listener again resets its flag, so it may be notified once more.
        listenerToInfoMap.put(listener, ListenerInfo(requiredDependencies))
        checkDependenciesAvailable(listener)
    }

    fun unregisterListener(listener: Listener) {
        listenerToInfoMap.get(listener)?.let { listenerInfo ->
            if (listenerInfo.isDependenciesAvailable) {
                listener.onDependenciesMustBeReleased()
            }
        }
        listenerToInfoMap.remove(listener)
    }

    interface Listener {
        fun onDependenciesAvailable(dependencyInstances: DependencyInstances)
        fun onDependenciesMustBeReleased()
    }

    private class ListenerInfo(
        val dependencies: Set<Class<*>>,
        var isDependenciesAvailable: Boolean = false
    )
}
