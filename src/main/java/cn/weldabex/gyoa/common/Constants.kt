/*
 * Holds shared keys for intents and bundles, plus process-wide version and device-name fields.
 */
package cn.weldabex.gyoa.common

/**
 * Constants
 */
object Constants {

    const val USERNAME = "USERNAME"
    const val PASSWORD = "PASSWORD"
    val PATH = "PATH"
    /**
     * TbsReaderView reads these bundle keys when opening a file.
     */
    const val TEMP_PATH = "tempPath"
    const val FILE_PATH = "filePath"
    val FILENAME = "filename"
    val ACCEPT_TYPE = "ACCEPT_TYPE"

    /**
     * Stays 0 until it is assigned.
     */
    var VERSION_CODE: Int = 0
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var VERSION_NAME: String

    lateinit var SYSTEM_NAME: String
    const val SYSTEM_HUAWEI = "HUAWEI"
    const val SYSTEM_HUAWEI_HONOR = "HONOR"
    const val SYSTEM_OPPO = "OPPO"
    const val SYSTEM_SAMSUNG = "SAMSUNG"
    const val SYSTEM_SONY = "SONY"
    const val SYSTEM_XIAOMI = "XIAOMI"
    const val SYSTEM_NOVA = "NOVA"
    const val SYSTEM_ZUK = "ZUK"
    const val SYSTEM_LG = "LG"
    const val SYSTEM_HTC = "HTC"
    const val SYSTEM_VIVO = "VIVO"
}
