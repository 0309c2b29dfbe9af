// Stands in for the Cypress mesh SDK's service (com.cypress.le.mesh.meshframework.MeshService); only its class is named.
package com.cypress.le.mesh.meshframework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MeshService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
