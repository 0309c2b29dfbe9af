/*
 * Collects the app's shared constants in one companion object: feature flags, state strings for
 * provisioning, download and upgrade, numeric status and request codes, preference and intent
 * keys, web and bundled-asset page addresses, timing values, and three mutable fields. Nothing
 * here computes anything. Callers read a value by name, and only the var fields hold state that
 * can change while the app runs.
 */
package com.renbevia.smartplus.utils

/**
 * All values sit in the companion object, so callers use Constants.NAME without implementing the
 * interface.
 */
interface Constants {

    /**
     * Each const val is copied into the code that reads it. After changing one, rebuild every
     * module that uses it, or that module keeps running with the old value.
     */
    companion object {
        /**
         * These flags are compile-time constants. Changing one needs a rebuild, and any branch
         * gated on them is settled when the app is built.
         */
        const val isLogEnable = true
        const val DISABLE_ROOM_SCREEN = false
        const val eu_flavour = "eu"
        const val us_flavour = "us"
        const val ENABLE = "ENABLE"
        /**
         * The Long type lets this be passed where a Long is expected without conversion. The code
         * gives no unit.
         */
        const val RefreshListTimeout: Long = 5000
        const val DISABLE_SETTING_ITEMS = true
        const val DISABLE_APP_VERSION_CHECK = true
        /**
         * In this block each string value is exactly the constant's own name, so every value is
         * distinct and reads the same in logs as in code.
         */
        const val PROVISION_IDLE = "PROVISION_IDLE"
        const val PROVISIONING = "PROVISIONING"
        const val DOWNLOAD = "DOWNLOAD"
        const val UPGRADE = "UPGRADE"
        const val UPGRADE_CANCEL = "UPGRADE_CANCEL"
        const val UPGRADE_IDLE = "UPGRADE_IDLE"
        const val UPGRADE_INPROGRESS = "UPGRADE_INPROGRESS"
        const val UPGRADE_DEVICE_DISCONNECTED = "UPGRADE_DEVICE_DISCONNECTED"
        const val UPGRADE_DEVICE_CONNECTING = "UPGRADE_DEVICE_CONNECTING"
        const val UPGRADE_DEVICE_DISCONNECTED_RETRY = "UPGRADE_DEVICE_DISCONNECTED_RETRY"
        const val UPGRADE_READY = "UPGRADE_READY"
        /**
         * Unlike the block above, the value drops the KEY_ prefix. A search for the stored or
         * logged text has to use "BULB_UNPROVISIONED", not the constant name.
         */
        const val KEY_BULB_UNPROVISIONED = "BULB_UNPROVISIONED"
        /**
         * Download states start at 1, so 0 is not one of them.
         */
        const val DOWNLOAD_IN_PROGRESS = 1
        const val DOWNLOAD_COMPLETED = 2
        const val DOWNLOAD_FAILED = 3
        /**
         * A dotted three-part version string, not a number. Any ordering of versions depends on
         * how the reading code splits and compares it.
         */
        const val DEFAULT_FIRMWARE_VERSION = "0.0.1"
        /**
         * Regex character class that matches one character from ~ @ : ; ? ' " & ^ - _ # ! * ( ) <
         * > % $. The hyphen is escaped so it is taken literally rather than as a range. The dollar
         * sign is written as \$ so Kotlin does not read it as a string template.
         */
        const val SPECIAL_CHARCHTER = "[~@:;?'\"&^\\-_#!*()<>%\$]"
        /**
         * An Int character count, so it can be compared directly with String.length. All seven
         * default room names below fit. The longest, "Dining Room" and "Living Room", are 11
         * characters.
         */
        const val ROOM_MAX_LENGTH = 25
        const val HELP = "https://consumer.lighting-us.example/our-products/smart/getting-started/p001-microsite-content-page-32.jsp"
        const val HELP_EU = "https://www.lighting.example/consumer/smart/faq/faq-for-smart-bluetooth-products/index.jsp"
        const val HELP_EU_DE = "https://www.lighting-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte/index.jsp"
        const val ALEXA_INFO_URL = "https://www.smart-forum.example/t/controlling-your-smart-bluetooth-product-with-amazon-alexa/111 "
        const val GOOGLE_ASSISTANT_INFO_URL =
            "https://www.smart-forum.example/t/connecting-your-smart-bluetooth-product-to-the-google-assistant/109"

        const val LINK_TERMS_OF_USE = "file:///android_asset/termsofuse.html"
        const val LINK_PRIVACY_POLICY = "file:///android_asset/privacypolicy.html"
        const val LINK_ACKNOWLEDGEMENT = "file:///android_asset/acknowledgements.html"

        /**
         * Per-language variants of the terms page. The JA, TR and KO versions share the EN path
         * and differ only by a suffix.
         */
        const val LINK_TERM_OF_USE_EU_EN = "https://www.lighting.example/consumer/smart/terms-of-use-of-app"
        const val LINK_TERM_OF_USE_EU_DE = "https://www.lighting-de.example/consumer/smart/terms-of-use-of-app"

        const val LINK_TERM_OF_USE_EU_ES = "https://lighting-es.example/consumidor/smart/terminos-de-uso-de-la-aplicacion"
        const val LINK_TERM_OF_USE_EU_FR =
            "https://www.lighting-fr.example/particuliers/smart/conditions-dutilisation-de-lapplication"
        const val LINK_TERM_OF_USE_EU_IT = "https://www.lighting-it.example/consumatore-privato/smart/termini-duso-dellapp"
        const val LINK_TERM_OF_USE_EU_JA = "https://www.lighting.example/consumer/smart/terms-of-use-of-app-jp"
        const val LINK_TERM_OF_USE_EU_TR = "https://www.lighting.example/consumer/smart/terms-of-use-of-app-tr"
        const val LINK_TERM_OF_USE_EU_KO = "https://www.lighting.example/consumer/smart/terms-of-use-of-app-kr"
        /**
         * This EU English entry points to a bundled asset, while the other EU_ variants above are
         * remote pages.
         */
        const val LINK_TERMS_OF_USE_EU_ENG = "file:///android_asset/terms_of_use_eu_eng.html"


        const val LINK_PRIVACY_POLICY_EU_EN = "https://www.lighting.example/consumer/smart/privacy-policy-for-app"
        const val LINK_PRIVACY_POLICY_EU_DE = "https://www.lighting-de.example/consumer/smart/app-datenschutzerklaerung"
        const val LINK_PRIVACY_POLICY_EU_ES = "https://lighting-es.example/consumidor/smart/pol%C3%ADtica-de-privacidad-de-la-aplicacion"
        const val LINK_PRIVACY_POLICY_EU_FR =
            "https://www.lighting-fr.example/particuliers/smart/politique-de-confidentialite-de-lapplication"
        const val LINK_PRIVACY_POLICY_EU_IT = "https://www.lighting-it.example/consumatore-privato/smart/politica-di-privacy-per-lapp"
        const val LINK_PRIVACY_POLICY_EU_JA = "https://www.lighting.example/consumer/smart/privacy-policy-for-app-jp"
        const val LINK_PRIVACY_POLICY_EU_KO = "https://www.lighting.example/consumer/smart/privacy-policy-for-app-kr"
        const val LINK_PRIVACY_POLICY_EU_TR = "https://www.lighting.example/consumer/smart/privacy-policy-for-app-tr"
        /**
         * As with the terms entries, this EU English privacy entry is bundled rather than remote.
         */
        const val LINK_PRIVACY_POLICY_EU_ENG = "file:///android_asset/privacy_policy_eu_eng.html"


        const val LINK_ACKNOWLEDGEMENT_EU_ENG = "file:///android_asset/acknowledgements_eu_eng.html"
        const val LINK_ALEXA = "file:///android_asset/amazon_alexa.html"
        const val LINK_ALEXA_EU_KO = "file:///android_asset/Alexa_Korean.html"
        const val LINK_GOOGLE_ASSISTANT = "file:///android_asset/google_assistant.html"
        /**
         * These are Android application package IDs, the form used in PackageManager lookups and
         * launch intents. They must match the installed app's ID exactly.
         */
        const val ALEXA_PACKAGE_NAME = "com.amazon.dee.app"
        const val GOOGLE_ASSISTANT_PACKAGE_NAME = "com.google.android.apps.chromecast.app"
        const val SYLVANIA_WIFI_PACKAGE_NAME = "com.renbevia.smart.wifi"
        const val SYLVANIA_ALL_DEVICE_GROUP = "SYLVANIA_ALL_DEVICE_GROUP"
        /**
         * Android's fragment result APIs accept request codes only in the lower 16 bits, 0 to
         * 65535. 5002, 1002, 1003 and 200 all fall in that range.
         */
        const val REQUEST_ENABLE_BT = 5002
        /**
         * Here the values do not repeat the constant names. They use mixed case with an
         * underscore, so comparisons must match that exact case.
         */
        const val MESH_FIRMWARE = "Mesh_Firmware"
        const val APPLE_FIRMWARE = "Apple_Firmware"
        const val GOOGLE_FIRMWARE = "Google_Firmware"
        /**
         * Category labels are single capitalised words. String equality in Kotlin is
         * case-sensitive, so "ble" would not match CATEGORY_BLE.
         */
        const val CATEGORY_APP = "App"
        const val CATEGORY_CLOUD = "Cloud"
        const val CATEGORY_BLE = "Ble"
        const val CATEGORY_MESH = "Mesh"
        const val CATEGORY_SYSTEM = "System"
        const val FIRMWARE_DOWNLOAD_SUCCESS = "FIRMWARE_DOWNLOAD_SUCCESS"
        const val FIRMWARE_DOWNLOAD_FAIL = "FIRMWARE_DOWNLOAD_FAIL"
        /**
         * Unlike the surrounding constants, these two are mutable. Because they live in the
         * companion object, there is one copy for the whole process, and any write is seen by
         * every reader.
         */
        var isWorkingWithDevice = false
        /**
         * Starts as false each time the process starts. Nothing in this object resets it, so
         * whatever sets it is also responsible for clearing it.
         */
        var onAddDeviceScreen = false

        //OTA Update Platform
        const val OTA_DEFAULT = 4
        /**
         * Six times RefreshListTimeout: 30000 / 5000 = 6. It shares that constant's Long type and
         * gives no unit either.
         */
        const val SCAN_TIME_OUT: Long = 30000

        /**
         * A hard-coded literal rather than a string resource, so it stays the same text whatever
         * the device locale.
         */
        const val UNKNWN_ERROR = "Unknown Error"
        const val NONE = "none"

        // Keys
        const val KEY_URL = "key_url"
        /**
         * Several key values differ from their names, for example KEY_EMAIL is "emailID" and
         * KEY_FIRST_TIME_USER is "isFirstTimeLogin". Renaming a constant is harmless. Changing a
         * value stops lookups from finding anything saved under the old value.
         */
        const val KEY_USER_ID = "user_id"
        const val KEY_LOGIN = "key_login"
        const val KEY_EMAIL = "emailID"
        const val KEY_PASSWORD = "password"
        const val KEY_FIRST_TIME_USER = "isFirstTimeLogin"
        const val KEY_MESH_CONFIG = "mesh_configuration_file"
        const val KEY_USER_REJECT_LOCATION_ACCESS_COUNT = "user_reject_location_access_count"
        const val KEY_ALLOW_TO_SHOW_NETWORK_CRASHED_DIALOG = "KEY_ALLOW_TO_SHOW_NETWORK_CRASHED_DIALOG"
        /**
         * These are plain val rather than const. They are read through a getter at runtime and
         * cannot be used where a compile-time constant is required, such as annotation arguments.
         */
        val NETWORK_JSON = "network_json"
        /**
         * The value carries a .txt extension even though the constant name mentions JSON.
         */
        val RENBEVIA_NETWORK_JSON = "RenbeviaMeshNetwork.txt"
        /**
         * Both prefixes end in an underscore and are meant to have text appended. For example,
         * NETWORK_PREFIX + "1" gives "Network_1".
         */
        const val NETWORK_PREFIX = "Network_"
        const val PROVISIONER_PREFIX = "Provisioner_"
        /**
         * Another bundled asset page, loaded the same way as the other android_asset entries.
         */
        const val LOREM_IPSUM_HTML = "file:///android_asset/dummy.html"

        const val KEY_NETWORK_VERSION = "network_version"
        const val KEY_LATEST_FIRMWARE_PATH = "KEY_LATEST_FIRMWARE_PATH"

        // WEB URL
        const val WIFI_PRODUCT = "https://www.screencast.com/t/hWbvXtkgL"
        const val ZIGBEE_URL = "https://consumer.lighting-us.example/our-products/smart/getting-started/p001-microsite-content-page-35.jsp"
        const val HTML_URL_LINK = "https://www.lighting.example/"
        const val ZIGBEE_URL_EU_EN = "https://www.lighting.example/consumer/smart/faq/faq-for-smart-zigbee-products"
        const val ZIGBEE_URL_EU_DE = "https://www.lighting.example/consumer/smart/faq/faq-for-smart-zigbee-products"
        const val ZIGBEE_URL_EU_FR = "https://www.lighting-fr.example/particuliers/smart/faq/faq-pour-les-produits-smart-zigbee"
        const val ZIGBEE_URL_EU_ES = "https://www.lighting-es.example/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-zigbee"
        const val ZIGBEE_URL_EU_IT = "https://www.lighting-it.example/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-zigbee"
        const val ZIGBEE_URL_EU_JP = "https://www.lighting.example/consumer/smart/smart-faq-jp/faq-for-smart-zigbee-products-jp"
        const val LINK_IMPRINT_EU_DE = "https://www.lighting-de.example/consumer/unternehmen/ueber-uns/impressum"
        const val LINK_IMPRINT_EU_ENG = "https://www.lighting.example/professional/company/about-us/legal-notice"
        const val LINK_IMPRINT_EU_ES = "https://www.lighting-es.example/consumidor/empresa/acerca-de-nosotros/aviso-legal"
        const val LINK_IMPRINT_EU_FR = "https://www.lighting-fr.example/particuliers/entreprise/a-propos-de-nous/mentions-legales"
        const val LINK_IMPRINT_EU_IT = "https://www.lighting-it.example/consumatore-privato/azienda/lazienda/avviso-legale"
        const val LINK_IMPRINT_EU_TR = "https://www.lighting-tr.example/sirket/hakkimizda/yasal-uyari/index.jsp"
        /**
         * Android asset paths are case-sensitive. "Alexa_English.html" and "alexa_english.html"
         * are different files, so these names must match the asset files letter for letter.
         */
        const val LINK_ALEXA_EU_ENG = "file:///android_asset/Alexa_English.html"
        const val LINK_ALEXA_EU_DE = "file:///android_asset/Alexa_German.html"
        const val LINK_ALEXA_EU_FR = "file:///android_asset/Alexa_French.html"
        const val LINK_ALEXA_EU_IT = "file:///android_asset/Alexa_Italian.html"
        const val LINK_ALEXA_EU_ES = "file:///android_asset/Alexa_Spanish.html"
        const val LINK_GOOGLE_ASSISTANT_EU_ENG = "file:///android_asset/Google_English.html"
        const val LINK_GOOGLE_ASSISTANT_EU_DE = "file:///android_asset/Google_German.html"
        const val LINK_GOOGLE_ASSISTANT_EU_FR = "file:///android_asset/Google_French.html"
        const val LINK_GOOGLE_ASSISTANT_EU_ES = "file:///android_asset/Google_Spanish.html"
        const val LINK_GOOGLE_ASSISTANT_EU_IT = "file:///android_asset/Google_Italian.html"
        /**
         * The BEST_PRACTICES entries follow the same pattern as the other link groups: one
         * default, then EU_ variants per language. JP uses the EN host with a suffix.
         */
        const val LINK_BEST_PRACTICES = "https://www.smart-forum.example/t/best-practices-for-using-your-smart-bluetooth-lights/117"
        const val LINK_BEST_PRACTICES_EU_ENG = "https://www.lighting.example/consumer/smart/faq/faq-for-smart-bluetooth-products"
        const val LINK_BEST_PRACTICES_EU_DE = "https://www.lighting-de.example/consumer/smart/faq/faq-fuer-smart-bluetooth-produkte"
        const val LINK_BEST_PRACTICES_EU_ES = "https://www.lighting-es.example/consumidor/smart/faq/preguntas-frecuentes-sobre-los-productos-smart-bluetooth"
        const val LINK_BEST_PRACTICES_EU_FR = "https://www.lighting-fr.example/particuliers/smart/faq/faq-sur-les-produits-bluetooth-smart"
        const val LINK_BEST_PRACTICES_EU_IT = "https://www.lighting-it.example/consumatore-privato/smart/faq/faq-per-i-prodotti-smart-bluetooth"
        const val LINK_BEST_PRACTICES_EU_JP = "https://www.lighting.example/consumer/smart/smart-faq-jp/faq-for-smart-bluetooth-products-jp"

        // Intent Filter
        const val DEVICE_DELETE_INTENT = "DeviceDelete"
        /**
         * An IntentFilter matches action strings exactly. Sender and receiver must both use this
         * constant, or the broadcast is not delivered.
         */
        const val USER_UPDATE_INTENT = "UserUpdated"

        // DURATION
        const val periodSecs: Long = 30
        /**
         * In both pairs the flex value is half the period: 15 of 30 seconds, and 900 of 1800
         * seconds. 1800 s is 30 minutes and 900 s is 15 minutes.
         */
        const val flexSecs: Long = 15
        const val periodBLESecs: Long = 1800
        const val flexBLESecs: Long = 900

        /**
         * These are also plain val, so they are not compile-time constants either.
         */
        val KEY_SWITCH_ON = true
        /**
         * As plain vals these are read through getters. KEY_SWITCH_ON and KEY_SWITCH_OFF are
         * simply true and false.
         */
        val KEY_SWITCH_OFF = false
        val KEY_NODE = "node"
        val KEY_GROUP = "group"
        val KEY_DEVICE_COUNT = "deviceCount"
        val KEY_DEVICE_CLICK = "deviceClick"
        /**
         * These three go back to const and can be used wherever a compile-time constant is
         * required.
         */
        const val KEY_IF_NO_CLICKED = "ifNoClicked"
        const val KEY_ELAPSED_REAL_TIME = "elapse_real_time"
        const val KEY_SERVER_TIME = "server_time"
        /**
         * Together with GOOGLE_ASSISTANT (2) and ALEXA (3), these codes fill 0 to 6 with no
         * repeats. Giving a new code a number outside that range keeps all of them distinct.
         */
        const val PRIVACY_POLICY = 0
        const val TERMS_OF_USE = 1
        const val ACKNOWLEDGEMENT = 4
        const val BEST_PRACTICES = 5
        /**
         * IMPRINT takes 6, the top of the shared 0 to 6 range.
         */
        const val IMPRINT = 6

        // Request Types
        const val TYPE_REQUEST = "Request"
        /**
         * Request type labels are capitalised words and match only with exact case.
         */
        const val TYPE_SUCCESS = "Success"
        const val TYPE_COMMAND = "Command"
        const val TYPE_INFO = "Info"

        // Device Capabilities
        const val ALEXA_HERE = "alexa_here"
        const val GOOGLE_HERE = "google_here"
        const val AMAZON_ALEXA = "amazon_alexa"
        const val GOOGLE_ENABLE = "google_enable"
        /**
         * ALEXA and GOOGLE_ASSISTANT are Ints, separate from the capability strings above. They
         * take 3 and 2 in the numbering shared with PRIVACY_POLICY and the other codes.
         */
        const val ALEXA = 3
        const val GOOGLE_ASSISTANT = 2
        /**
         * Device type IDs are lowercase and hyphenated. A type string read elsewhere must match
         * one exactly to count as that kind of device.
         */
        const val OUTLET_DEVICE_TYPE_ID = "sylvania-outlet"
        const val SWITCH_DEVICE_TYPE_ID = "sylvania-switch"
        const val PLUG_DEVICE_TYPE_ID = "renbevia-plug"

        // Default Rooms
        const val BED_ROOM = "Bedroom"
        /**
         * Default room names are display text in English, hard-coded rather than localised.
         * STUDY_ROOM's value is "Office", not a word from its name.
         */
        const val BATH_ROOM = "Bathroom"
        const val DINNING_ROOM = "Dining Room"
        const val KITCHEN = "Kitchen"
        const val LIVING_ROOM = "Living Room"
        const val BABY_ROOM = "Baby Room"
        const val STUDY_ROOM = "Office"

        // Handle request code
        const val ROOM_NAME = "room_name"
        /**
         * ADD_ROOM and ADD_ROOM_MOVE are consecutive request codes, 1002 and 1003, so they do not
         * collide with each other.
         */
        const val ADD_ROOM = 1002
        const val ADD_ROOM_MOVE = 1003
        /**
         * Activity.RESULT_OK is -1 and RESULT_CANCELED is 0. Positive custom codes such as 5001
         * and 5003 do not clash with those two.
         */
        const val RESULT_ROOM_DELETE = 5001
        const val RESULT_DEVICE_MOVED = 5003
        /**
         * A key name for an extra or argument, not a result code like its neighbours.
         */
        const val KEY_IS_DELETE = "isDelete"
        /**
         * This has the same number, 5002, as REQUEST_ENABLE_BT. A result handler can tell the two
         * apart only by which request the result belongs to.
         */
        const val RESULT_DEVICE_DELETE = 5002

        // Gallery Open
        const val REQUEST_CODE_GALLERY = 200

        // Statics Strings
        const val OTHER_OPTION = "OTHER_OPTION"
        /**
         * A single generic key, "key". Any two callers using it for different data would read each
         * other's values.
         */
        const val KEY = "key"

        // Ble devices
        const val RGB_Device = "colour_device"
        /**
         * The string value differs from the constant name. A search for the value text will not
         * find this constant.
         */
        const val TEMPRETURE_Device = "temperature_device"

        /**
         * This is a var, not a const. It can be reassigned at runtime, and every reader gets the
         * current value rather than one fixed when the app was built.
         */
        var REGISTER_USER = "https://api.iot-cloud.example/v1/"
    }
}
