// Stands in for GCM Network Manager's TaskParams (com.google.android.gms.gcm.TaskParams): the tag a run is for.
package com.google.android.gms.gcm;

public final class TaskParams {
    private final String tag;

    public TaskParams(String tag) { this.tag = tag; }

    public String getTag() { return tag; }
}
