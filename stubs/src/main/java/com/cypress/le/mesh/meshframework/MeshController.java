// Stands in for the Cypress mesh SDK's controller (com.cypress.le.mesh.meshframework.MeshController): a store of networks.
package com.cypress.le.mesh.meshframework;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.Map;

public class MeshController {
    public static final int MESH_CLIENT_SUCCESS = 0;
    public static final int MESH_CLIENT_ERR_NOT_FOUND = 3;
    public static final int MESH_CLIENT_ERR_INVALID_ARGS = 8;
    public static final int MESH_CLIENT_ERR_DUPLICATE_NAME = 9;
    private static final MeshController INSTANCE = new MeshController();
    private final Map<String, String> networks = new HashMap<>();   // network name -> provisioner name

    public static MeshController getInstance() { return INSTANCE; }

    public synchronized int createNetwork(String provisionerName, String meshName) {
        if (provisionerName == null || meshName == null || meshName.isEmpty()) return MESH_CLIENT_ERR_INVALID_ARGS;
        if (networks.containsKey(meshName)) return MESH_CLIENT_ERR_DUPLICATE_NAME;
        networks.put(meshName, provisionerName);
        return MESH_CLIENT_SUCCESS;
    }

    /** Takes a mesh network JSON (its "meshName"); returns the network's name, or null when the JSON has none. */
    public synchronized String importNetwork(String provisionerName, String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            if (!o.has("meshName")) return null;
            String name = o.get("meshName").getAsString();
            networks.put(name, provisionerName);
            return name;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public synchronized int deleteNetwork(String provisionerName, String meshName) {
        return networks.remove(meshName) != null ? MESH_CLIENT_SUCCESS : MESH_CLIENT_ERR_NOT_FOUND;
    }
}
