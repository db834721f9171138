package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.LiveReaction
import co.lorrenor.app.data.WpHostRequest
import co.lorrenor.app.data.WpPendingInvite
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque

/**
 * Polls for party invites, host join requests and reactions, and holds the one item of each that
 * the UI shows.
 */
class PartyInvitesViewModel(private val container: AppContainer) : ViewModel() {
    /** The invite currently shown, or null. */
    var current by mutableStateOf<WpPendingInvite?>(null); private set
    /** A pending "can they join?" request awaiting the host's call, or null. */
    var hostRequest by mutableStateOf<WpHostRequest?>(null); private set
    /** Transient message to show once, or null. */
    var toast by mutableStateOf<String?>(null)
    /** "room:requester" keys already acted on this session, so the banner doesn't reappear. */
    private val handledReq = mutableSetOf<String>()
    /** Viewer-side gate: whether their stream is set up. Defaults true so a missing value
     *  never shows a false paywall. */
    var viewerHasStream by mutableStateOf(true); private set
    /**
     * Stays empty until the server sends a non-blank message, then keeps the last one.
     */
    var subscriptionMessage by mutableStateOf(""); private set

    private val dismissed = mutableSetOf<String>()   // room codes the user already answered this session
    /** The room currently on screen — never treat its own invite as "new". */
    private var suppressedRoom: String? = null
    /** The newest reaction to animate, or null between bursts. */
    var liveReaction by mutableStateOf<LiveReaction?>(null); private set
    /** Reactions waiting their turn (several can arrive in one poll). */
    private val reactionQueue = ArrayDeque<LiveReaction>()
    /** Ids already queued — a reaction must play once, not on every re-poll. */
    private val reactionSeen = mutableSetOf<Int>()

    private fun queueReactions(fresh: List<LiveReaction>) {
        // Ids of zero or below are dropped; a repeated id fails the set add, so it is never queued
        // twice.
        fresh.forEach { if (it.id > 0 && reactionSeen.add(it.id)) reactionQueue.addLast(it) }
        // Only starts playback when nothing is animating; otherwise reactionDone pulls the next
        // one.
        if (liveReaction == null) liveReaction = reactionQueue.removeFirstOrNull()
    }
    /** Advances the burst once the current reaction has finished animating. */
    fun reactionDone() { liveReaction = reactionQueue.removeFirstOrNull() }

    /** Stop treating this room's invite as new. */
    fun suppressRoom(code: String) { suppressedRoom = code }

    /** Refreshes the pending invite, host request and reactions; failures leave the state as is. */
    suspend fun poll() {
        // Only the invite is cleared here; host request and reactions keep their last values.
        if (!container.authRepository.isLoggedIn()) { current = null; return }
        when (val r = container.watchPartyRepository.pendingInvites()) {
            is ApiResult.Success -> {
                viewerHasStream = r.data.viewer_has_stream
                if (r.data.subscription_message.isNotBlank()) subscriptionMessage = r.data.subscription_message
                // Skip anything we've already handled, and anything for the room on screen.
                current = r.data.items.firstOrNull { it.room_code !in dismissed && it.room_code != suppressedRoom }
                hostRequest = r.data.host_requests.firstOrNull {
                    // Key format must match the one written in approve and reject, or handled
                    // requests come back.
                    it.room_code != suppressedRoom && ("${it.room_code}:${it.requester.id}") !in handledReq
                }
                queueReactions(r.data.reactions)
            }
            is ApiResult.Failure -> Unit // silent
        }
    }

    fun approveHostRequest(req: WpHostRequest, onGo: (roomCode: String) -> Unit) {
        // Marked before the server call finishes, so a poll in between can't show the banner
        // again.
        handledReq += "${req.room_code}:${req.requester.id}"
        hostRequest = null
        // Outcome is not checked, and onGo runs without waiting for it.
        container.appScope.launch { container.watchPartyRepository.approveRequest(req.room_id, req.requester.id) }
        onGo(req.room_code)
    }

    fun rejectHostRequest(req: WpHostRequest) {
        handledReq += "${req.room_code}:${req.requester.id}"
        hostRequest = null
        container.appScope.launch { container.watchPartyRepository.rejectRequest(req.room_id, req.requester.id) }
    }

    /** Hides the invite for this room for the session; optionally declines it on the server too. */
    fun dismiss(code: String, declineToo: Boolean) {
        // Lasts only as long as this ViewModel, so the invite can return in a later session.
        dismissed += code
        current = null
        if (declineToo) container.appScope.launch { container.watchPartyRepository.decline(code) }
    }
}
