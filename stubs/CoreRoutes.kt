// Part of the stand-in for the LorreNor backend, which can't be had here: health, bootstrap and the
// stand-in's own helpers (the last SMS code for a phone, generated placeholder images).
package co.lorrenor.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

fun Routes.core() {
    get("api/v1/health") { ok(mapOf("ok" to (state.maintenance == null))) }

    get("api/v1/bootstrap") {
        val base = state.baseUrl
        ok(obj(
            "api_bases" to listOf(base), "priority_bases" to listOf(base), "sync" to "",
            "web_base" to base.trimEnd('/'), "cdn_base" to base.trimEnd('/'),
            "min_supported_version" to 1,
            "maintenance" to mapOf("enabled" to (state.maintenance != null), "message" to state.maintenance.orEmpty()),
            "features" to state.features.toMap(),
        ))
    }

    /** Stub-only: the last SMS code sent to a phone, for a test or a person to type. */
    get("stub/last-code") {
        val phone = normPhone(need("phone")) ?: halt(422, "INVALID_PHONE", "شماره موبایل معتبر نیست.")
        val c = state.lastCode(phone) ?: halt(404, "NO_CODE", "کدی برای این شماره فرستاده نشده است.")
        ok(mapOf("phone" to c.phone, "code" to c.code, "purpose" to c.purpose, "sent_at" to stamp(c.issuedAt)))
    }

    /** Stub-only: a small solid PNG whose colour comes from its name (`?w=&h=` to size it). */
    get("stub/img/{name}") {
        val img = BufferedImage(int("w") ?: 60, int("h") ?: 90, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color.getHSBColor((need("name").hashCode() and 0xff) / 255f, 0.55f, 0.75f); fillRect(0, 0, img.width, img.height); dispose() }
        bytesReply(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }
}
