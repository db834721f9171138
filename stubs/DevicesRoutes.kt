// Part of the stand-in for the LorreNor backend, which can't be had here: the account's signed-in
// devices (its sessions that are not signed out), signing one out and signing out all the others.
// A signed-out device's token is refused from its next call on.
package co.lorrenor.stub

private fun platformOf(name: String) = when {
    name.contains("iphone", true) || name.contains("ios", true) -> "ios"
    name.contains("web", true) || name.contains("chrome", true) -> "web"
    else -> "android"
}

fun Routes.devices() {
    get("api/v1/account/devices") {
        val me = session()
        ok(mapOf("devices" to state.sessions.filter { it.user == me.user && !it.revoked }.sortedByDescending { it.lastSeen }.map { s ->
            mapOf(
                "id" to s.id, "platform" to platformOf(s.deviceName), "device_name" to s.deviceName, "os_version" to "",
                "app_version" to "", "last_ip" to "", "last_seen_at" to stamp(s.lastSeen), "current" to (s == me),
            )
        }))
    }

    /** This device cannot be signed out from here; only another of the account's. */
    post("api/v1/account/devices/revoke") {
        val me = session()
        val id = need("device_id").toIntOrNull()
        val s = state.sessions.firstOrNull { it.id == id && it.user == me.user && !it.revoked } ?: halt(404, "NOT_FOUND", "دستگاه پیدا نشد.")
        if (s == me) halt(422, "CURRENT_DEVICE", "برای خروج از همین دستگاه از تنظیمات خارج شو.")
        s.revoked = true
        ok()
    }

    post("api/v1/account/devices/revoke-others") {
        val me = session()
        state.sessions.filter { it.user == me.user && it != me }.forEach { it.revoked = true }
        ok()
    }
}
