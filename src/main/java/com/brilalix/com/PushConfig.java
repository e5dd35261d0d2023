/*
 * Keeps two push-related permission name strings in the nested PushPermissions holder, both
 * prefixed with the app package name.
 */
package com.brilalix.com;

/**
 * Push Config.
 */
public final class PushConfig {

    public static final class PushPermissions {

        public static final String c2dMessagePermission = "com.brilalix.com.permission.C2D_MESSAGE";
        public static final String customPushPermission = "com.brilalix.com.custom.push.permission";
    }
}
