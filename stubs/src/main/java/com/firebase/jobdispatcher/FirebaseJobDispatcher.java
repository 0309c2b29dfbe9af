// Stands in for Firebase JobDispatcher (com.firebase.jobdispatcher.FirebaseJobDispatcher): keeps its driver.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public final Driver driver;

    public FirebaseJobDispatcher(Driver driver) { this.driver = driver; }
}
