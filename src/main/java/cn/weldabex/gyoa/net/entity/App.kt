/*
 * Mutable holder for a release's numeric version, display name, description and URL.
 */
package cn.weldabex.gyoa.net.entity

class App {
    var version: Int = 0
    var versionName: String? = null
    var description: String? = null
    var url: String? = null
}
