package com.mitavik.mobile.uicomponents.internal;

/*
 * File facade of the PermissionCallback alias: callback to detect permission request result.
 */
public final class ExtendedSettingsImplKt
{
}
