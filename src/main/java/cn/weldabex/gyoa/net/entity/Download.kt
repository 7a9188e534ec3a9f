/*
 * Mutable holder describing a file download's folder, source URL and file name.
 */
package cn.weldabex.gyoa.net.entity

class Download {
    var path: String? = null   //下载存储文件夹
    var url: String? = null
    var filename: String? = null
}
