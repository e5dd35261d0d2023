/*
 * Keeps track of live Activity objects in a map keyed by the decimal string of each activity's
 * hashCode(), holding each one through a WeakReference. The single shared instance is created
 * lazily, but the map itself only exists after the first addActivity call, so before that every
 * other method does nothing (hasActivityOfClass returns false). Keys passed to
 * finishActivityByKey, removeActivity and finishOthersExcept are compared against that string
 * form. Finishing through finishActivitiesOfClass, finishOthersExcept or finishAll leaves the
 * entries in the map; only finishActivityByKey and removeActivity remove them.
 */
package com.brilalix.com.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class ActivityStack {
    /**
     * Key is String.valueOf(activity.hashCode()); the map stays null until the first addActivity.
     */
    private HashMap<String,WeakReference<Activity>> activities;
    private static ActivityStack instance;

    /**
     * Double-checked locking: the unsynchronized test skips the lock once the instance exists, and
     * the second test inside the lock stops two racing threads from each creating one.
     */
    public static ActivityStack getInstance() {
        if(instance == null) {
            synchronized(ActivityStack.class) {
                if(instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if(activities == null) {
            activities = new HashMap<String,WeakReference<Activity>>();
        }
        Logger.debug(ActivityStack.class.getSimpleName(), "add activity:" + activity.hashCode());
        // Adding the same activity twice replaces its entry under the same key, and two activities
        // with equal hash codes would share one key, with the later replacing the earlier.
        activities.put(String.valueOf(activity.hashCode()), new WeakReference<Activity>(activity));
    }

    public void finishActivitiesOfClass(Class<?> clazz) {
        if(activities != null) {
            Iterator<String> iterator = activities.keySet().iterator();
            while(iterator.hasNext()) {
                String hash = iterator.next();
                // Class.equals matches only the exact runtime class, so subclasses of clazz are
                // not finished here.
                if(activities.get(hash).get().getClass().equals(clazz)) {
                    Logger.debug(ActivityStack.class.getSimpleName(), "finish activity:" + activities.get(hash).get().hashCode());
                    activities.get(hash).get().finish();
                }
            }
        }
    }

    public void finishActivityByKey(String key) {
        if(activities != null) {
            Iterator<String> iterator = activities.keySet().iterator();
            if(key!= null) {
                while(iterator.hasNext()) {
                    String hash = iterator.next();
                    if(key.equals(hash)) {
                        activities.get(hash).get().finish();
                        // The method returns right after the removal, so the key-set iterator is
                        // never advanced after the map has changed.
                        activities.remove(hash);
                        return ;
                    }
                }
            }
        }
    }

    public void finishOthersExcept(String exceptKey, Class<?> clazz) {
        if(activities != null) {
            Iterator<String> iterator = activities.keySet().iterator();
            while(iterator.hasNext()) {
                String hash = iterator.next();
                // Activities of clazz always survive; of the rest, only the one stored under
                // exceptKey does. For example, with keys "1" (clazz) and "2" and "3" (other
                // classes) and exceptKey "2", only "3" is finished.
                if(activities.get(hash).get().getClass().equals(clazz)) {
                    continue;
                }
                if(!hash.equals(exceptKey)) {
                    activities.get(hash).get().finish();
                }
            }
        }
    }

    public void finishAll() {
        if(activities != null) {
            Iterator<String> iterator = activities.keySet().iterator();
            while(iterator.hasNext()) {
                String hash = iterator.next();
                // Entries are not removed here, so the map still holds every finished activity
                // afterwards.
                activities.get(hash).get().finish();
            }
        }
    }

    public void removeActivity(String hash) {
        if(activities != null && hash != null) {
            activities.remove(hash);
        }
    }

    public boolean hasActivityOfClass(Class<?> clazz) {
        if(activities != null) {
            Iterator<String> iterator = activities.keySet().iterator();
            while(iterator.hasNext()) {
                String hash = iterator.next();
                if(activities.get(hash).get().getClass().equals(clazz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the activities
     */
    public HashMap<String, WeakReference<Activity>> getActivities() {
        // Returns the map field itself, so changes made by the caller affect this stack; it is
        // null before the first add.
        return activities;
    }
}
