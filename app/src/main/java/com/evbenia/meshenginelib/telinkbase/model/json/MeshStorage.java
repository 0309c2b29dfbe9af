/*
 * Plain field model of the mesh configuration JSON, whose field names match the JSON keys,
 * including $schema and the upper-case UUID. The nested classes mirror the document's
 * provisioners, keys, nodes with their elements and models, and groups. Initialized defaults, such
 * as security "secure", defaultTTL 10 and secureNetworkBeacon true, stay in place unless
 * overwritten.
 */
package com.evbenia.meshenginelib.telinkbase.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared mesh network file (Mesh Configuration Database JSON layout); addresses and keys are hex
 * strings, ivIndex too.
 */
public class MeshStorage {
    /**
     * $ is legal in a Java identifier, which lets this field carry the key name "$schema".
     */
    public String $schema = "http://json-schema.org/draft-04/schema#";
    public String version = "1.0.0";
    public String meshUUID;
    public String meshName;
    public long timestamp;
    /**
     * Empty until set, and hex text like the addresses once filled.
     */
    public String ivIndex = "";
    public List<Provisioner> provisioners = new ArrayList<>();
    public List<NetworkKey> netKeys = new ArrayList<>();
    public List<ApplicationKey> appKeys = new ArrayList<>();
    public List<Node> nodes = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();

    public static class Provisioner {
        public String provisionerName;
        public String UUID;
        /**
         * Address ranges this provisioner may assign, with each bound held as a hex string.
         */
        public List<AddressRange> allocatedUnicastRange = new ArrayList<>();
        public List<AddressRange> allocatedGroupRange = new ArrayList<>();
    }

    public static class AddressRange {
        public String lowAddress;
        public String highAddress;

        public AddressRange(String lowAddress, String highAddress) {
            this.lowAddress = lowAddress;
            this.highAddress = highAddress;
        }
    }

    public static class NetworkKey {
        public String name;
        public int index;
        public int phase;
        public String key;
        public String minSecurity = "secure";
    }

    public static class ApplicationKey {
        public String name;
        public int index;
        public int boundNetKey;
        public String key;
    }

    public static class Node {
        public String UUID;
        public String unicastAddress;
        public String deviceKey;
        public String security = "secure";
        public List<NodeKey> netKeys = new ArrayList<>();
        public boolean configComplete;
        public String name;
        public String cid;
        public String pid;
        public String vid;
        public String crpl;
        public boolean secureNetworkBeacon = true;
        public int defaultTTL = 10;
        public List<NodeKey> appKeys = new ArrayList<>();
        public List<Element> elements = new ArrayList<>();
        public boolean blacklisted;
    }

    public static class NodeKey {
        public int index;
        public boolean updated;

        /**
         * Pairs a key index with its updated flag for the node's netKeys and appKeys lists.
         */
        public NodeKey(int index, boolean updated) {
            this.index = index;
            this.updated = updated;
        }
    }

    public static class Element {
        public String name;
        public int index;
        public String location;
        public List<Model> models = new ArrayList<>();
    }

    public static class Model {
        /** 4 hex digits for SIG models, 8 for vendor models */
        public String modelId;
        public List<String> subscribe = new ArrayList<>();
        /**
         * App key indices the model is bound to are plain numbers, while subscribe holds addresses
         * as strings.
         */
        public List<Integer> bind = new ArrayList<>();
    }

    public static class Group {
        public String name;
        public String address;
        /**
         * Hex text like address, for the parent group.
         */
        public String parentAddress;
    }
}
