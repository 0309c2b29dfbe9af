// Stand-in for the Telink SIG-mesh SDK's CompositionData (page 0: ids, features, elements and their models).
package com.telink.ble.mesh.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompositionData implements Serializable {
    private static final long serialVersionUID = 1L;
    public int cid;
    public int pid;
    public int vid;
    public int crpl;
    public int features;
    public List<Element> elements = new ArrayList<>();

    public static class Element implements Serializable {
        private static final long serialVersionUID = 1L;
        public int location;
        public int sigNum;
        public int vendorNum;
        public List<Integer> sigModels = new ArrayList<>();
        public List<Integer> vendorModels = new ArrayList<>();
    }
}
