package org.zalnonix.app.ui.screens

import org.zalnonix.app.ui.media.Stickers

/** one sticker tile's click: passes only the sticker's id and emoji. */
internal class EmojiPanelStickerClick(private val onSticker: (String, String) -> Unit, private val sticker: Stickers.Sticker) : () -> Unit { override fun invoke() = onSticker(sticker.id, sticker.emoji) }
