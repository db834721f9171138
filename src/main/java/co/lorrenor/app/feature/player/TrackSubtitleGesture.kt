package co.lorrenor.app.feature.player

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Modo de ajuste de legenda: enquanto o modo está ativo, todos os ponteiros
 * são consumidos; um dedo move a linha e dois dedos ajustam o tamanho (base
 * tomada quando o segundo dedo cai). Ao fim do gesto o ajuste é confirmado
 * uma única vez.
 */
internal suspend fun AwaitPointerEventScope.trackSubtitleGesture(fx: GestureFx, subs: SubtitleGestures) {
    // requireUnconsumed = false lets tracking start even when another detector already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    var lastY = down.position.y        // fallback da âncora da linha
    // The finally block also runs on cancellation, so an armed adjustment is still committed.
    try {
        var baseDist = 0f
        var baseSize = 0f
        var anchorY = Float.NaN       // âncora da linha; NaN = ainda não definida
        var baseBottom = 0f
        do {
            val event = awaitPointerEvent()
            val pressed = event.changes.filter { it.pressed }
            // Nothing is consumed before arming, so the tap detector still sees the press. Only
            // the finger's last y is tracked.
            if (!fx.subAdjust) {
                if (pressed.isEmpty()) break
                // Acompanha o dedo original (ou o primeiro pressionado) até o arme.
                val current = pressed.firstOrNull { it.id == down.id } ?: pressed.first()
                lastY = current.position.y
                continue
            }
            // Em modo de ajuste consome tudo.
            event.changes.forEach { it.consume() }
            if (pressed.isEmpty()) break
            // Dois dedos → escala do gesto; um → move a linha.
            if (pressed.size >= 2) {
                val d = (pressed[0].position - pressed[1].position).getDistance()
                // The first two-finger frame only records the base distance and size. Later frames
                // scale from that base.
                if (baseDist <= 0f) { baseDist = d; baseSize = fx.subSize }
                else fx.subSize = subtitleSizeFor(baseSize, baseDist, d)
                // Clearing both anchors makes the next one-finger frame re-anchor at its own y, so
                // lifting a finger does not make the line jump.
                lastY = Float.NaN; anchorY = Float.NaN
            } else {
                val y = pressed[0].position.y
                if (anchorY.isNaN()) {
                    // The first armed frame anchors at the last pre-arm position of the finger.
                    anchorY = if (lastY.isNaN()) y else lastY
                    baseBottom = fx.subBottom
                }
                fx.subBottom = subtitleBottomFor(baseBottom, anchorY - y, size.height.toFloat())
                // This reset makes a new second finger take a fresh base distance.
                baseDist = 0f
            }
        } while (true)
    } finally {
        // Confirma o ajuste uma única vez no fim do gesto.
        if (fx.subAdjust) {
            val (size, bottom) = fx.releaseSubtitle()
            subs.onCommit(size, bottom)
        }
    }
}
