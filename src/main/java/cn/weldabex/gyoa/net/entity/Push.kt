/*
 * Message fields filled by Gson from push content; PushReceiver reads self to choose a badge call.
 */
package cn.weldabex.gyoa.net.entity

class Push {

    var type: Int = 0
    var title: String? = null
    var content: String? = null
    var self: Boolean = false
    var count: Int = 0
}
