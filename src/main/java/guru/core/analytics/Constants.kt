/*
 * Holds fixed string keys and values grouped into nested objects by topic, plus one integer
 * VERSION. Nothing here has state or behavior. Every member is a const val, so the compiler copies
 * its value into each caller, and changing a value means recompiling those callers.
 */
package guru.core.analytics

object Constants {
    /**
     * This is an Int, unlike the String constants named VERSION inside DeviceInfo and Event, so
     * the qualified name decides which one a caller gets.
     */
    const val VERSION = 10

    object AnmState {
        const val CRONET = "cronet"
        const val DEFAULT = "default"
    }

    object DeviceInfo {
        /**
         * Event.VERSION has the same string, so both objects write their entries under one key.
         */
        const val VERSION = "version"
        const val PLATFORM = "platform"
        const val LANGUAGE = "language"
        const val OS_VERSION = "osVersion"
        const val BRAND = "brand"
        const val MODEL = "model"
        const val DEVICE_TYPE = "deviceType"
        const val TZ_OFFSET = "tzOffset"
        const val SCREEN_H = "screenH"
        const val SCREEN_W = "screenW"
        const val COUNTRY = "country"
        const val APP_ID = "appId"
    }

    object DeviceType {
        const val MOBILE = "mobile"
        const val PC = "pc"
        const val TABLET = "tablet"
    }

    object Event {
        const val FG = "fg"
        const val FIRST_OPEN = "first_open"
        const val ERROR_PROCESS = "error_process"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
        const val VALUE = "value"
        const val PARAM = "param"
        const val TIMESTAMP = "timestamp"
        const val EVENT = "event"
        const val PROCESS = "process"
        /**
         * The stored key is screen_name, not the constant's own name.
         */
        const val SCREEN = "screen_name"
        const val DURATION = "duration"
        const val VERSION = "version"
    }

    object Ids {
        const val UID = "uid"
        const val AD_ID = "adId"
        const val DEVICE_ID = "deviceId"
        const val ADJUST_ID = "adjustId"
        const val FIREBASE_ID = "firebaseId"
    }

    object Platform {
        /**
         * These values are uppercase, unlike the lowercase strings elsewhere in this object.
         */
        const val ANDROID = "ANDROID"
        const val IOS = "IOS"
    }

    object Properties {
        const val FIRST_OPEN_TIME = "first_open_time"

        const val IS_IAP_USER = "is_iap_user"
        const val IAP_COIN = "iap_coin"
        const val NONIAP_COIN = "noniap_coin"
        const val COIN = "coin"
        const val HP = "hp"
        const val EXP = "exp"

        const val GURU_ANM = "guru_anm"
        const val B_LEVEL = "b_level"
        const val B_PLAY = "b_play"

        const val GRADE = "grade"
    }
}
