package com.evbenia.meshenginelib.telinkbase.model;

import java.io.Serializable;

/**
 * task to check node off line status
 */
public interface OfflineCheckTask extends Runnable, Serializable {
}
