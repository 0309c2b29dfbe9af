/*
 * Plain holder for one KEY_VALUE_BEAN row, read and written by KeyValueBeanDao through the public
 * key and value fields and the setters.
 */
package com.evbenia.meshenginelib.db.bean;

/**
 * One string setting of the engine, stored by key.
 */
public class KeyValueBean {
    /**
     * Stays null until the row is inserted; the DAO then sets it.
     */
    private Long id;
    public String key;
    public String value;

    public KeyValueBean(Long id, String key, String value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public KeyValueBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
