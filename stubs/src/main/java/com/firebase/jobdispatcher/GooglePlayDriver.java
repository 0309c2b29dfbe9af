// Stands in for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher.GooglePlayDriver): keeps its context.
package com.firebase.jobdispatcher;

import android.content.Context;

public final class GooglePlayDriver implements Driver {
    public final Context context;

    public GooglePlayDriver(Context context) { this.context = context; }
}
