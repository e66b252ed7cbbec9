/*
 * Drives one chat screen by loading the conversation, its newest messages and, for groups, its
 * members into a single ChatUiState flow, then keeping that flow current from realtime events.
 * Each action launches in viewModelScope and writes by copying _state.value, so each write starts
 * from whatever the state holds at that moment. Message lists are merged by id, so a message
 * reached through both a send reply and a live event shows once. Failures become text in the error
 * field through friendly() and stay there until clearError is called.
 */
package com.fentato.phone.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentato.phone.AppContainer
import com.fentato.phone.data.chat.ChatEvent
import com.fentato.phone.data.chat.DecodedMessage
import com.fentato.phone.data.crypto.PeerNotReadyException
import com.fentato.phone.data.models.chat.ConversationType
import com.fentato.phone.data.models.chat.MemberRead
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val container: AppContainer,
    private val conversationId: String,
) : ViewModel() {

    private val repo get() = container.chatRepository
    /**
     * Empty when nobody is signed in, so no member is then marked as self.
     */
    private val ownUserId: String get() = container.authSession.userOrNull()?.id.orEmpty()

    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    init { loadInitial(); observeRealtime() }

    private fun loadInitial() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val convo = repo.getConversation(conversationId)
                val msgs = repo.loadMessages(conversationId)
                // Only groups fetch members; a direct chat gets an empty list, so
                // ChatHeader.ownRole falls back to "member".
                val members = if (convo.kind == ConversationType.GROUP)
                    repo.listMembers(conversationId).map { it.toUi(ownUserId) }
                else emptyList()
                // canLoadOlder turns on only when at least 50 messages came back, so 50 enables
                // paging while 49 or fewer is treated as the start of history.
                _state.value = _state.value.copy(
                    conversation = ChatHeader(convo.id, convo.kind, convo.name, convo.peer, members),
                    messages = msgs.map { it.toUi() },
                    canLoadOlder = msgs.size >= 50,
                )
                // Mark read on open.
                msgs.lastOrNull()?.let { repo.markRead(conversationId, it.id) }
            } catch (t: Throwable) {
                // markRead runs inside the try, so its failure is also reported even though the
                // messages are already shown.
                _state.value = _state.value.copy(error = t.friendly())
            } finally {
                // Runs on success and failure alike, so loading never stays stuck at true.
                _state.value = _state.value.copy(loading = false)
            }
        }
    }

    fun loadOlder() {
        // With no messages there is no id to page back from, so nothing is requested.
        val oldest = _state.value.messages.firstOrNull() ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true)
            try {
                val older = repo.loadMessages(conversationId, before = oldest.id)
                // Older messages go in front and distinctBy keeps the first copy of each id, so
                // overlapping pages add no duplicates; re-reading _state.value keeps messages
                // appended while the request ran.
                _state.value = _state.value.copy(
                    messages = (older.map { it.toUi() } + _state.value.messages).distinctBy { it.id },
                    canLoadOlder = older.size >= 50,
                )
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = t.friendly())
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    fun send(text: String) {
        // Blank input sends nothing; other text is trimmed before it is sent.
        if (text.isBlank()) return
        viewModelScope.launch {
            _state.value = _state.value.copy(sending = true, error = null)
            try {
                val sent = repo.sendText(conversationId, text.trim())
                // The live event for this message may have added it already (ids key the list).
                _state.value = _state.value.copy(messages = (_state.value.messages + sent.toUi()).distinctBy { it.id })
            } catch (t: Throwable) {
                // On failure nothing is added to the list, and sending is reset in finally either
                // way.
                _state.value = _state.value.copy(error = t.friendly())
            } finally { _state.value = _state.value.copy(sending = false) }
        }
    }

    /**
     * The header name changes only when refreshMembers runs, for example on a ConversationUpdated
     * event for this chat.
     */
    fun renameGroup(name: String) {
        viewModelScope.launch {
            try { repo.renameGroup(conversationId, name) }
            catch (t: Throwable) { _state.value = _state.value.copy(error = t.friendly()) }
        }
    }

    fun addMember(userId: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(sendingMember = true)
            try { repo.addMember(conversationId, userId) }
            catch (t: Throwable) { _state.value = _state.value.copy(error = t.friendly()) }
            finally { _state.value = _state.value.copy(sendingMember = false) }
            // Runs after finally whether or not the add succeeded, so the member list is re-read
            // either way.
            refreshMembers()
        }
    }

    fun removeMember(userId: String) {
        viewModelScope.launch {
            try { repo.removeMember(conversationId, userId) }
            catch (t: Throwable) { _state.value = _state.value.copy(error = t.friendly()) }
            refreshMembers()
        }
    }

    /**
     * Only an error is recorded here; the screen state is not cleared.
     */
    fun leave() {
        viewModelScope.launch {
            try { repo.leaveConversation(conversationId) }
            catch (t: Throwable) { _state.value = _state.value.copy(error = t.friendly()) }
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            try { repo.deleteMessageLocally(messageId) }
            catch (t: Throwable) { _state.value = _state.value.copy(error = t.friendly()) }
            // The message leaves the list even when the local delete failed.
            _state.value = _state.value.copy(messages = _state.value.messages.filterNot { it.id == messageId })
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    /**
     * Failures are swallowed by runCatching and leave the header as it was; while conversation is
     * still null the copy changes nothing.
     */
    private fun refreshMembers() {
        viewModelScope.launch {
            runCatching {
                val convo = repo.getConversation(conversationId)
                // For a non-group conversation the header is left untouched.
                if (convo.kind != ConversationType.GROUP) return@runCatching
                val members = repo.listMembers(conversationId).map { it.toUi(ownUserId) }
                _state.value = _state.value.copy(conversation = _state.value.conversation
                    ?.copy(name = convo.name, members = members))
            }
        }
    }

    private fun observeRealtime() {
        viewModelScope.launch {
            container.chatRealtime.events.collect { event ->
                when (event) {
                    is ChatEvent.MessageCreated -> {
                        // return@collect skips only this event; collection goes on, and later
                        // events wait until refreshAfterIncoming returns.
                        if (event.conversationId != conversationId) return@collect
                        refreshAfterIncoming(event.senderDeviceId)
                    }
                    is ChatEvent.MemberAdded ->
                        if (event.conversationId == conversationId) refreshMembers()
                    is ChatEvent.MemberRemoved ->
                        if (event.conversationId == conversationId) refreshMembers()
                    is ChatEvent.ConversationUpdated ->
                        if (event.conversationId == conversationId) refreshMembers()
                    else -> {}
                }
            }
        }
    }

    private suspend fun refreshAfterIncoming(senderDeviceId: String?) {
        val msgs = repo.loadMessages(conversationId)
        // Only ids not yet shown are kept: if the reloaded page holds a, b and c while a and b are
        // listed, just c is appended at the end.
        val fresh = msgs.map { it.toUi() }.filter { f -> _state.value.messages.none { it.id == f.id } }
        if (fresh.isNotEmpty()) _state.value = _state.value.copy(messages = _state.value.messages + fresh)
        // Messages sent from this device are not marked as read.
        (_state.value.messages.lastOrNull())?.let { latest ->
            if (senderDeviceId != container.serverDeviceId.resolve()) repo.markRead(conversationId, latest.id)
        }
    }
}

/**
 * A message with null text shows as an empty string.
 */
private fun DecodedMessage.toUi(): UiMessage = UiMessage(
    id = id,
    text = text ?: "",
    isMine = isMine,
    createdAt = createdAt
)

/**
 * isSelf is true only for the member whose id matches the signed-in user.
 */
private fun MemberRead.toUi(ownUserId: String): UiMember = UiMember(
    userId = userId,
    email = email,
    role = role,
    isSelf = userId == ownUserId
)

/**
 * PeerNotReadyException gets a fixed hint; any other error shows its own message or a generic
 * fallback.
 */
private fun Throwable.friendly(): String = when (this) {
    is PeerNotReadyException -> "The other device isn't registered yet — try again."
    else -> message ?: "Something went wrong"
}
