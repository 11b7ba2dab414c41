/*
 * Draws one sticker cell of a lazy grid: the item at the given index becomes a 72 dp clickable box
 * centring StickerImage at size 64, tagged by sticker id for tests, and its click forwards the
 * sticker's id and emoji.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.zalnonix.app.ui.media.Stickers

internal class EmojiPanelItemContent(private val items: List<Stickers.Sticker>, private val onSticker: (String, String) -> Unit)
{
    @Composable operator fun invoke(scope: LazyGridItemScope, idx: Int)
    {
                // An index outside items throws, so idx must come from this same list.
                val sticker = items[idx]
                Box(Modifier.size(72.dp).clickable(onClick = EmojiPanelStickerClick(onSticker, sticker)).testTag("chat.sticker.${sticker.id}"), contentAlignment = Alignment.Center) { StickerImage(sticker.id, sticker.emoji, 64) }
    }
}
