/*
 * Serializable group record stored inside MeshInfo; its public fields are filled directly, as in
 * MeshGroupManager.createGroup.
 */
package com.evbenia.meshenginelib.telinkbase.model;

import java.io.Serializable;

/**
 * A group (room) of the mesh: its name, group address and the address of its parent group (0: none).
 */
public class GroupInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public int address;
    public int parentAddress;
}
