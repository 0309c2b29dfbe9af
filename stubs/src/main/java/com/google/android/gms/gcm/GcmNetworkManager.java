// Stands in for GCM Network Manager (com.google.android.gms.gcm.GcmNetworkManager): records the scheduled and cancelled tasks; it runs none.
package com.google.android.gms.gcm;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    private static GcmNetworkManager instance;
    /** The scheduled tasks by tag; a cancelled task leaves. */
    public final Map<String, Task> scheduled = new LinkedHashMap<>();

    private GcmNetworkManager() {}

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) instance = new GcmNetworkManager();
        return instance;
    }

    public synchronized void schedule(Task task) {
        if (task.updateCurrent || !scheduled.containsKey(task.tag)) scheduled.put(task.tag, task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Task t = scheduled.get(tag);
        if (t != null && t.service == service) scheduled.remove(tag);
    }
}
