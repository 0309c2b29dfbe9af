package com.evbenia.meshenginelib.telinkbase.model;

/**
 * Process-wide engine flags.
 */
public class AppSettings {
    /** true while the connected proxy reports node states by online-status notifications */
    public static boolean ONLINE_STATUS_ENABLE = false;
}
