/*
 * Receives a permission outcome packed in a JSON object.
 */
package com.belnoro.chat.listener;

import org.json.JSONObject;

public interface OnPermission {
    void onPermissionResult(JSONObject json);
}
