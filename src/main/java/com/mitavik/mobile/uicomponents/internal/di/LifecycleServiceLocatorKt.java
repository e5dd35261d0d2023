/*
 * Creates one LifecycleServiceLocator when the class loads and returns that same instance to every
 * caller.
 */
package com.mitavik.mobile.uicomponents.internal.di;

import org.jetbrains.annotations.NotNull;

public final class LifecycleServiceLocatorKt
{
	@NotNull
	private static final LifecycleServiceLocator ServiceLocator = new LifecycleServiceLocator();

	@NotNull
	public static final LifecycleServiceLocator getServiceLocator()
	{
		return ServiceLocator;
	}
}
