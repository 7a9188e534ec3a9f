/*
 * Runtime error that pairs a numeric status code with a message.
 */
package cn.weldabex.gyoa.net

class ApiException(val code: Int, message: String) : RuntimeException(message)
