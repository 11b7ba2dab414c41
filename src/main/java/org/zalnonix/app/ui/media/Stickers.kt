package org.zalnonix.app.ui.media

/** The sticker pack "basic": each sticker is an id and the emoji it draws (no art ships). */
object Stickers {
    data class Sticker(val id: String, val emoji: String)

    val basic: List<Sticker> = listOf(
        Sticker("smile", "😀"), Sticker("laugh", "😂"), Sticker("love", "😍"), Sticker("wink", "😉"),
        Sticker("cool", "😎"), Sticker("think", "🤔"), Sticker("sad", "😢"), Sticker("angry", "😠"),
        Sticker("thumbs_up", "👍"), Sticker("clap", "👏"), Sticker("heart", "❤️"), Sticker("party", "🎉"),
    )
}
