/*
 * Holds one stored mesh configuration record: a network name, a provision name, a file path and an
 * enable flag, with a Long id. The full constructor sets every field as given. The empty
 * constructor leaves the id and strings null and the flag true.
 */
package com.evbenia.meshenginelib.db.bean;

public class MeshConfigFileBean {
    private Long id;
    String networkName;
    String provisionName;
    String filePath;
    /**
     * Defaults to true, so a bean built with the empty constructor counts as enabled until its
     * flag is set otherwise.
     */
    Boolean enable = true;

    public MeshConfigFileBean(Long id, String networkName, String provisionName,
            String filePath, Boolean enable) {
        this.id = id;
        this.networkName = networkName;
        this.provisionName = provisionName;
        this.filePath = filePath;
        this.enable = enable;
    }

    public MeshConfigFileBean() {
    }

    public Boolean getEnable() {
        return this.enable;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public Long getId() {
        return this.id;
    }

    public String getNetworkName() {
        return this.networkName;
    }

    public String getProvisionName() {
        return this.provisionName;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
    public void setId(Long id) {
        this.id = id;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setProvisionName(String provisionName) {
        this.provisionName = provisionName;
    }
}
