package co.lorrenor.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The on-device snapshot cache. Persists the last raw payload per key so that screens can paint a stored
 * snapshot instantly — before (or without) any network round-trip.
 *
 * Design notes:
 *  - **Per-entry envelope** `{ "v": version, "t": writtenAtMs, "d": <raw payload> }`. An entry whose `v`
 *    differs from the store's [version] is treated as absent and deleted. `t` = write time, compared against
 *    a max-age on read.
 *  - **One file per entry:** bounded size, graceful corrupted-file fallback (a parse error deletes the file
 *    and returns `null`), and a trivially inspectable layout.
 *  - **Invalidation:** (a) version mismatch, (b) wipe ([wipe]), (c) an LRU-by-mtime total cap, (d) identity
 *    check via a stored owner user id ([claim]) — entries written for a *different* signed-in user are wiped
 *    before reuse.
 *
 * Thread-safe: a single lock serializes all disk ops ([readNow]/[writeNow] block on the current thread, the
 * suspend [read] hops to Dispatchers.IO, and [write] launches on [scope] when one is set). Writes are guarded
 * by the store [epoch] (captured by the caller *before* its snapshot, so a wipe that lands mid-serialize drops
 * the stale write).
 */
class SnapshotStore(
    private val dir: File,
    private val version: Long,
    private val maxBytes: Long = MAX_BYTES,
    /** Off-thread write/trim executor; when null, writes are synchronous. */
    private val scope: CoroutineScope? = null,
) {

    /**
     * Also guards lastWritten, which is a plain HashMap.
     */
    private val lock = Any()

    // @Volatile: read lock-free while every writer mutates it under [lock].
    @Volatile
    var epoch = 0
        private set

    /** Last-written raw-payload hash per key — idempotency guard so an unchanged payload isn't rewritten. */
    private val lastWritten = HashMap<String, Int>()

    suspend fun <T> read(key: String, serializer: KSerializer<T>, maxAgeMs: Long = Long.MAX_VALUE): T? =
        withContext(Dispatchers.IO) { readNow(key, serializer, maxAgeMs) }

    /** Read + decode the raw payload for [key], or null when absent / expired / wrong-version / corrupt.
     *  A corrupt or version-stale entry is deleted so the cache stays self-healing. On a hit, touches the file's
     *  mtime so the [trim] loop evicts true least-recently-*used* entries (LRU), not just least-recent-writes
     *  — a frequently-read snapshot never aged out by a burst of one-off writes. */
    fun <T> readNow(key: String, serializer: KSerializer<T>, maxAgeMs: Long = Long.MAX_VALUE): T? =
        synchronized(lock) {
            val f = fileFor(key)
            if (!f.isFile) return null
            val result = runCatching {
                val obj = Network.json.parseToJsonElement(f.readText()).jsonObject
                // A missing "v" reads as -1 and a missing "t" as 0. With the default maxAgeMs, an
                // entry without "t" still passes the age check.
                val v = obj["v"]?.jsonPrimitive?.long ?: -1L
                val t = obj["t"]?.jsonPrimitive?.long ?: 0L
                if (v != version || System.currentTimeMillis() - t > maxAgeMs) null
                else obj["d"]?.let { Network.json.decodeFromJsonElement(serializer, it) }
            }
            val value = result.getOrNull()
            // Drop garbage / version-stale entries: a parse throw covers corrupt + shape-change; the version
            // mismatch covers a prior version. A TTL expiry of an otherwise-current entry does NOT delete.
            if (result.isFailure || (value == null && isStale(f))) f.delete()
            // Only a hit refreshes recency. Misses and expired entries keep their old mtime.
            if (value != null) f.setLastModified(System.currentTimeMillis()) // touch → recency for LRU
            value
        }

    /** Whole-file garbage or a version-mismatched envelope. */
    private fun isStale(f: File): Boolean = runCatching {
        val v = Network.json.parseToJsonElement(f.readText()).jsonObject["v"]?.jsonPrimitive?.long
        v == null || v != version
    }.getOrDefault(true)

    /** Age of the [key] file in ms (now − its write time `t`), or [Long.MAX_VALUE] when absent/corrupt. */
    fun ageOf(key: String): Long = synchronized(lock) {
        val f = fileFor(key)
        if (!f.isFile) return Long.MAX_VALUE
        runCatching {
            // A missing "t" yields the current epoch millis as the age.
            val t = Network.json.parseToJsonElement(f.readText()).jsonObject["t"]?.jsonPrimitive?.long ?: 0L
            System.currentTimeMillis() - t
        }.getOrDefault(Long.MAX_VALUE)
    }

    /** Fire-and-forget write. Captures [ifEpoch] ([epoch] read by the caller *before* building [value]); off
     *  that thread the entry is only persisted if the epoch is unchanged *at flush time*, so a [wipe] that
     *  lands mid-serialize drops the stale write. Synchronous when no scope is configured. */
    fun <T> write(key: String, serializer: KSerializer<T>, value: T, ifEpoch: Int = -1) {
        // A local copy, so the nullable property can be smart-cast.
        val scope = scope
        if (scope == null) writeNow(key, serializer, value, ifEpoch)
        else scope.launch(Dispatchers.IO) { writeNow(key, serializer, value, ifEpoch) }
    }

    fun <T> writeNow(key: String, serializer: KSerializer<T>, value: T, ifEpoch: Int = -1) {
        // Fast-bail a cheap epoch pre-check: if a wipe already bumped the epoch, skip the encode.
        // Authoritative check is re-done under [lock] inside the flush.
        if (ifEpoch >= 0 && ifEpoch != epoch) return
        // Encode → JsonElement (not a string) so the envelope embeds the payload as a real JSON value (no
        // double-escaping) and we can hash it for the idempotency guard below.
        val payload = runCatching { Network.json.encodeToJsonElement(serializer, value) }.getOrNull() ?: return
        // Hash of the encoded JSON text. An equal hash for the same key plus an existing file
        // skips the write.
        val hash = payload.toString().hashCode()
        synchronized(lock) {
            // Epoch re-check under the lock: a wipe that bumped the epoch after the caller minted
            // [ifEpoch] can't slip this stale entry in (the caller-side pre-check above is only a fast-path).
            if (ifEpoch >= 0 && ifEpoch != epoch) return
            // Idempotency: an unchanged payload that still exists is already current — skip the rewrite.
            if (lastWritten[key] == hash && fileFor(key).isFile) return
            val json = buildJsonObject {
                put("v", version)
                put("t", System.currentTimeMillis())
                put("d", payload)
            }
            val text = json.toString()
            // One entry can't exceed a quarter of the cap (headroom for the siblings it shares the dir with).
            if (text.length > maxBytes / 4) return
            runCatching {
                dir.mkdirs()
                val f = fileFor(key)
                // Write to a sibling temp then rename, so an interrupted write can't leave a half file on disk.
                val tmp = File(dir, "${f.name}.tmp")
                tmp.writeText(text)
                // If the rename fails, for example because the target already exists on that
                // filesystem, the old entry is deleted and the rename is retried once.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
                lastWritten[key] = hash
            }
            trim()
        }
    }

    /** Remove one entry and return its last-written hash, if any. Synchronous, under the lock. */
    fun remove(key: String): Int? =
        synchronized(lock) { fileFor(key).delete(); lastWritten.remove(key) }

    /** Wipe: delete every entry (including the owner claim) and bump the epoch so any already-scheduled
     *  write-behind can't resurrect a per-user snapshot. */
    fun wipe() {
        synchronized(lock) {
            // The epoch is bumped under the lock before deleting, so a writer holding the old
            // epoch fails its re-check.
            epoch++
            dir.listFiles()?.forEach { it.delete() }
            lastWritten.clear()
        }
    }

    /**
     * Identity check: bind the store to a signed-in [userId]. Compare the stored owner id with [userId]; a
     * mismatch wipes before reuse, then store [userId]. Non-positive ids are ignored.
     */
    fun claim(userId: Int) {
        // A signed-out or unknown id (0 or below) leaves both the entries and the owner file
        // untouched.
        if (userId <= 0) return
        synchronized(lock) {
            val owner = File(dir, OWNER)
            // A missing, unreadable or non-numeric owner file yields null, so the owner id is
            // recorded without wiping.
            val current = runCatching { owner.readText().trim().toInt() }.getOrNull()
            // wipe() takes the same lock again, which JVM monitors allow because they are
            // reentrant. It also deletes owner.txt, which the next line rewrites.
            if (current != null && current != userId) wipe()
            runCatching { dir.mkdirs(); owner.writeText(userId.toString()) }
        }
    }

    /** Total bytes currently on disk. */
    fun size(): Long = synchronized(lock) { dir.listFiles()?.sumOf { it.length() } ?: 0L }

    /** Evict least-recently-used entries (oldest mtime — touched on read + written on write) until under 90%
     *  of the cap, so a frequently-read snapshot is never evicted by a burst of one-off writes. */
    private fun trim() {
        // The owner claim and in-flight .tmp files are never evicted or counted toward the cap.
        val files = dir.listFiles()?.filter { it.isFile && it.name != OWNER && !it.name.endsWith(".tmp") } ?: return
        var total = files.sumOf { it.length() }
        // Hysteresis: eviction only starts above the cap and then runs down to 90%. With the
        // default 3,145,728-byte cap, it evicts down to 2,831,155 bytes.
        if (total <= maxBytes) return
        for (f in files.sortedBy { it.lastModified() }) {        // oldest mtime first = least-recently-used
            if (total <= maxBytes * 9 / 10) break
            total -= f.length()
            f.delete()
            // Keep the in-memory idempotency guard coherent with what's actually on disk: forget the hash for
            // the evicted entry (keys mapped back to file names) so a later identical write isn't suppressed.
            lastWritten.keys.firstOrNull { fileFor(it).name == f.name }?.let { lastWritten.remove(it) }
        }
    }

    /** Filesystem-safe file name for a key: keep the safe `[A-Za-z0-9-_]` chars verbatim (so the directory
     *  stays inspectable) and replace every other char with `~`. Names longer than 80 chars are cut to 60 and
     *  get a hash of the ORIGINAL key appended, so two long keys that share a prefix don't map to one file. */
    private fun fileFor(key: String): File {
        // isLetterOrDigit also keeps non-ASCII letters and digits verbatim, not just ASCII.
        val sanitized = key.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '~' }.joinToString("")
        val name = if (sanitized.length > 80) {
            // toUInt avoids a minus sign in the hex. A 100-char key gives a name of at most 69
            // chars plus ".json".
            sanitized.take(60) + "~" + key.hashCode().toUInt().toString(16) // 60 + 1 + up to 8 hex
        } else sanitized
        return File(dir, "$name.json")
    }

    companion object {
        /** 3 MB default cap. */
        const val MAX_BYTES = 3L * 1024 * 1024

        /**
         * Lives in the same directory, so wipe() deletes it along with the entries.
         */
        private const val OWNER = "owner.txt"

        // Stable single-payload keys.
        const val HOME = "home"
        const val BOOTSTRAP = "bootstrap"
        const val ME = "me"
        const val CONTINUE = "continue"
        const val GENRES = "genres"
        const val MY_LISTS = "my-lists"
        const val THREADS = "threads"
        const val NOTIFICATIONS = "notifications"
        const val PROFILE = "profile"
        const val REQUESTS = "requests"

        /** A catalog, keyed by type. */
        fun catalog(type: String) = "catalog-$type"

        /** A title-detail page, keyed by slug. */
        fun title(slug: String) = "title-$slug"

        /** A party chat, keyed by thread id. */
        fun chat(threadId: Int) = "chat-$threadId"
    }
}
