/*
 * Distinct request codes for starting activities for a result.
 */
package cn.weldabex.gyoa.common

/**
 * RequestCode
 */
object RequestCode {

    val MAIN = 1
    val TAKE_PICTURE = 2
    val FILE = 3
    val IM = 4
}
