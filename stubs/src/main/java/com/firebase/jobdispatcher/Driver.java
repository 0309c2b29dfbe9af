// Stands in for Firebase JobDispatcher's Driver (com.firebase.jobdispatcher.Driver).
package com.firebase.jobdispatcher;

public interface Driver {
}
