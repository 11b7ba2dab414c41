package org.zalnonix.app.ui

import androidx.lifecycle.ViewModel
import com.google.protobuf.ByteString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import mytg.api.v1.Api
import org.zalnonix.app.core.CoreApi

class AppViewModel(
    private val core: CoreApi,
    private val strings: Strings,
) : ViewModel() {

    private val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state

    // ---- Поиск сообщений ----
    fun search(query: String) {
        // The chat id is captured before the request so the reply can be checked against the chat
        // that is open when it arrives.
        val c = _state.value.currentConvId
        val q = query.trim()
        // The search stays open even for an empty query, so the field remains visible while
        // results are cleared.
        _state.update { it.copy(searchActive = true) }
        if (q.isEmpty() || c.isEmpty()) {
            _state.update { it.copy(searchResults = emptyList()) }
            return
        }
        val cmd = Api.Command.newBuilder()
            .setSearchMessages(
                Api.SearchMessages.newBuilder().setConvId(c).setQuery(q).setLimit(50)
            ).build()
        send(cmd, false) { r ->
            // Ответ устарел, если чат сменился или поиск закрыт.
            val s = _state.value
            if (c != s.currentConvId || !s.searchActive) return@send
            if (r.error == Api.ApiError.API_OK && r.hasMessages()) {
                _state.update { it.copy(searchResults = r.messages.itemsList) }
            } else {
                _state.update { it.copy(chatError = errorText(r)) }
            }
        }
    }

    // ---- Ошибки чата / настроек ----
    fun reportChatError(text: String) {
        // With no chat open, the error is discarded.
        if (_state.value.currentConvId.isNotEmpty()) {
            _state.update { it.copy(chatError = text) }
        }
    }

    fun reportSettingsError(text: String) {
        // Clears the saved notice so success and error are never shown together.
        _state.update { it.copy(settingsError = text, settingsSaved = "") }
    }

    fun openSearch() {
        _state.update { it.copy(searchActive = true, searchResults = emptyList()) }
    }

    fun closeSearch() {
        _state.update { it.copy(searchActive = false, searchResults = emptyList()) }
    }

    private fun sendChat(convId: String, cmd: Api.Command) {
        send(cmd) { r ->
            if (_state.value.page != Page.MAIN) return@send // ушли из чата — результат нерелевантен
            if (r.error == Api.ApiError.API_OK) {
                // A successful reply for a chat that is no longer open is dropped, so its message
                // never lands in another chat's list.
                if (convId != _state.value.currentConvId) return@send
                _state.update {
                    val msg = if (r.hasMessage()) MessageList.add(it.messages, r.message)
                    else it.messages
                    it.copy(messages = msg, chatError = "")
                }
            } else if (convId == _state.value.currentConvId) {
                // Ошибка в открытом чате — показываем её в ChatScreen.
                _state.update { it.copy(chatError = errorText(r)) }
            } else {
                // Диалог уже не открыт — ошибка уходит в общее уведомление.
                _state.update { it.copy(sysNotice = strings.get(org.zalnonix.app.R.string.err_not_sent, errorText(r))) }
            }
        }
    }

    // ---- Стикеры ----
    fun sendSticker(stickerId: String, emoji: String) {
        val c = _state.value.currentConvId
        // This does nothing when no chat is open or sending is not allowed.
        if (c.isEmpty() || !_state.value.canSend) return
        val cmd = Api.Command.newBuilder().setSendSticker(
            Api.SendSticker.newBuilder().setConvId(c).setPack("basic")
                .setStickerId(stickerId).setEmoji(emoji)
        ).build()
        sendChat(c, cmd)
    }

    // ---- Вложения ----
    fun sendAttachment(a: OutgoingAttachment) {
        val c = _state.value.currentConvId
        if (c.isEmpty() || !_state.value.canSend) return
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and a file of exactly that size is
        // still sent.
        if (a.data.isEmpty() || a.data.size > 20_971_520) {
            // Пустое или слишком большое (больше 20 МиБ) вложение не отправляем.
            _state.update { it.copy(chatError = strings.get(org.zalnonix.app.R.string.err_attachment_size)) }
            return
        }
        val cmd = Api.Command.newBuilder().setSendAttachment(
            Api.SendAttachment.newBuilder()
                .setConvId(c)
                .setKind(if (a.image) Api.MessageKind.MSG_IMAGE else Api.MessageKind.MSG_FILE)
                .setData(ByteString.copyFrom(a.data))
                .setFileName(a.fileName).setMime(a.mime)
                .setWidth(a.width).setHeight(a.height)
                .setThumbnail(ByteString.copyFrom(a.thumbnail))
                .setCaption(a.caption)
        ).build()
        sendChat(c, cmd)
    }

    // ---- Голосовые ----
    fun sendVoice(pcm: ByteArray) {
        val c = _state.value.currentConvId
        // A buffer under two bytes is dropped silently, with no error shown, unlike an attachment
        // of the wrong size.
        if (c.isEmpty() || !_state.value.canSend || pcm.size < 2) return
        val cmd = Api.Command.newBuilder()
            .setSendVoice(
                Api.SendVoice.newBuilder().setConvId(c).setPcm(ByteString.copyFrom(pcm))
            ).build()
        sendChat(c, cmd)
    }

    // ---- Скачивание ----
    fun download(msgId: String) {
        if (msgId.isEmpty()) return
        // The progress entry starts at 0 before the request. Here it is removed only on error, and
        // on success it stays as is.
        _state.update { it.copy(progress = it.progress + (msgId to 0f)) }
        val cmd = Api.Command.newBuilder()
            .setDownloadAttachment(Api.DownloadAttachment.newBuilder().setMsgId(msgId))
            .build()
        send(cmd, false) { r ->
            if (r.error != Api.ApiError.API_OK) {
                // Запрос не удался — снимаем прогресс и показываем ошибку в чате.
                _state.update { it.copy(
                    progress = it.progress - msgId,
                    chatError = errorText(r),
                ) }
            }
        }
    }

    suspend fun attachment(msgId: String): Api.AttachmentData? {
        val r = core.call(
            Api.Command.newBuilder().setGetAttachment(Api.GetAttachment.newBuilder().setMsgId(msgId)).build()
        )
        // Any error or missing attachment yields null, and the state is not touched.
        return if (r.error == Api.ApiError.API_OK && r.hasAttachment()) r.attachment else null
    }

    suspend fun voicePcm(msgId: String): ByteArray? {
        val r = core.call(
            Api.Command.newBuilder().setDecodeVoice(Api.DecodeVoice.newBuilder().setMsgId(msgId)).build()
        )
        // Returns null on error or when the reply has no voice data.
        return if (r.error == Api.ApiError.API_OK && r.hasVoice()) r.voice.pcm.toByteArray() else null
    }

}
