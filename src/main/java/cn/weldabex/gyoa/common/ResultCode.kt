/*
 * Result codes that tell an image choice from a file choice.
 */
package cn.weldabex.gyoa.common

/**
 * ResultCode
 */
object ResultCode {

    val CHOOSE_IMAGE = 1
    val CHOOSE_FILE = 2
}
