package org.zalnonix.app.ui

/** 待发送的附件。 */
class OutgoingAttachment(
    val image: Boolean, // true=图片，false=文件
    val data: ByteArray,
    val fileName: String,
    val mime: String,
    val width: Int = 0,
    val height: Int = 0,
    val thumbnail: ByteArray = ByteArray(0),
    val caption: String = "",
)
