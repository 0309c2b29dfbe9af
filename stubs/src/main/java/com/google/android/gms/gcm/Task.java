// Stands in for GCM Network Manager's Task (com.google.android.gms.gcm.Task): what a task was built with.
package com.google.android.gms.gcm;

public abstract class Task {
    public final String tag;
    public final Class<? extends GcmTaskService> service;
    public final boolean persisted, requiresCharging, updateCurrent;
    public final int requiredNetwork;

    Task(String tag, Class<? extends GcmTaskService> service, boolean persisted, int requiredNetwork,
            boolean requiresCharging, boolean updateCurrent) {
        this.tag = tag;
        this.service = service;
        this.persisted = persisted;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
        this.updateCurrent = updateCurrent;
    }
}
