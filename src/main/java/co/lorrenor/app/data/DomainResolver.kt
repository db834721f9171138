package co.lorrenor.app.data

/**
 * The list of API bases the app talks to, each ending with "/".
 *
 * Starts from the JVM system property `lorrenor.api.base` (comma-separated); bootstrap replaces
 * the list ([updateBases]) and puts its priority bases first ([updatePriority]); a verified rescue
 * packet may replace it too ([acceptPacket]). [FailoverInterceptor] moves to the next base with
 * [rotate]; the base a call succeeded on stays current.
 *
 * While that setting points the app at a machine of its own, the built-in rescue hosts (which lead
 * elsewhere) are not used: with no rescue host, rescue fails closed and the bases stay.
 */
class DomainResolver(
    initial: List<String> = defaultBases(),
    private val builtInRescueHosts: () -> List<String> = {
        if (System.getProperty(PROPERTY).isNullOrBlank()) Vault.rescueHosts else emptyList()
    },
) {
    private val lock = Any()
    private var list: List<String> = normalize(initial)
    private var priority: List<String> = emptyList()
    private var index = 0
    private var packetIssuedAt = -1L
    private var packetHosts: List<String> = emptyList()

    /** Priority bases first, then the rest, without repeats. */
    fun bases(): List<String> = synchronized(lock) { ordered() }

    fun currentBase(): String = synchronized(lock) {
        val all = ordered()
        if (all.isEmpty()) "" else all[index % all.size]
    }

    fun rotate() {
        synchronized(lock) {
            val size = ordered().size
            index = if (size == 0) 0 else (index + 1) % size
        }
    }

    /** An empty list keeps the bases the app has. */
    fun updateBases(bases: List<String>) {
        val fresh = normalize(bases)
        if (fresh.isEmpty()) return
        synchronized(lock) { replace { list = fresh } }
    }

    fun updatePriority(bases: List<String>) {
        val fresh = normalize(bases)
        synchronized(lock) { replace { priority = fresh } }
    }

    /**
     * Takes the bases and rescue hosts of an opened packet, unless it carries no base or is older
     * than one already taken.
     */
    fun acceptPacket(packet: RescueChannel.Packet): Boolean = synchronized(lock) {
        val fresh = normalize(packet.bases)
        if (fresh.isEmpty() || packet.issuedAt < packetIssuedAt) return false
        packetIssuedAt = packet.issuedAt
        if (packet.rescueHosts.isNotEmpty()) packetHosts = packet.rescueHosts
        replace {
            list = fresh
            priority = emptyList()
        }
        true
    }

    /** Hosts from the last packet taken, then the built-in ones. */
    fun rescueHosts(): List<String> {
        val learned = synchronized(lock) { packetHosts }
        return (learned + runCatching(builtInRescueHosts).getOrDefault(emptyList())).distinct()
    }

    // Keeps the current base current when the new order still holds it.
    private inline fun replace(change: () -> Unit) {
        val before = ordered().let { if (it.isEmpty()) null else it[index % it.size] }
        change()
        index = ordered().indexOf(before).coerceAtLeast(0)
    }

    private fun ordered(): List<String> = (priority + list).distinct()

    companion object {
        const val PROPERTY = "lorrenor.api.base"

        fun defaultBases(): List<String> = System.getProperty(PROPERTY).orEmpty().split(',')

        private fun normalize(bases: List<String>): List<String> = bases
            .map { it.trim() }
            .filter { it.startsWith("http://") || it.startsWith("https://") }
            .map { if (it.endsWith("/")) it else "$it/" }
            .distinct()
    }
}
