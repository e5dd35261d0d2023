/*
 * Opens a phone number URI: a dial intent when the device reports a phone type other than
 * PHONE_TYPE_NONE, and a view intent otherwise. hasTelephony applies the same test. Both methods
 * cast the context to Activity, so a non-Activity context throws a ClassCastException that is
 * caught and logged; makePhoneCallOrView then starts nothing and hasTelephony returns false.
 */
package com.brilalix.com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneUtil {
	public static void makePhoneCallOrView(Context context, String phone) {
        if(context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager)((Activity)context).getSystemService(
                        Context.TELEPHONY_SERVICE);
                Intent intent;
                if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    // The string is parsed as a complete URI, so it must carry its scheme, for
                    // example "tel:5551234".
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting an activity from the application context requires
                    // FLAG_ACTIVITY_NEW_TASK, which is why that flag is set on this branch only.
                    context = context.getApplicationContext();
                } else {
                    // The view intent is started from the original activity context, so it needs
                    // no new-task flag.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(phone));
                }
                context.startActivity(intent);
            } catch(Exception e1) {
                Logger.error("PhoneUtil", Log.getStackTraceString(e1));
            }
        }
    }
	
	public static boolean hasTelephony(Context context) {
    	boolean flag = false;
    	if(context != null) {
	    	try {
	    		TelephonyManager telephonyManager = (TelephonyManager)((Activity)context).getSystemService(
	                    Context.TELEPHONY_SERVICE);
	    		// A missing service and a device without a phone radio both leave the flag false.
	    		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	    			flag = true;
	    		}
	    	} catch(Exception ex) {
	    		Logger.error("PhoneUtil", Log.getStackTraceString(ex));
	    	}
    	}
    	return flag;
    }
}
