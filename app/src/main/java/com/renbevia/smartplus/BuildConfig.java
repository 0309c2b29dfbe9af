package com.renbevia.smartplus;

// Stands in for the BuildConfig that Gradle generates: the build's settings. The server base URLs
// are read from system properties so runs and tests can point them at a local server.
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.renbevia.smartplus";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "usProd";
    public static final int VERSION_CODE = 3000006;
    public static final String VERSION_NAME = "3.0.6";
    // Firmware and mesh-config server; BASE_URL_2 serves the second set of firmware lists.
    public static String BASE_URL = System.getProperty("smartplus.baseUrl", "http://127.0.0.1:8089/");
    public static String BASE_URL_2 = System.getProperty("smartplus.baseUrl2", BASE_URL);
}
