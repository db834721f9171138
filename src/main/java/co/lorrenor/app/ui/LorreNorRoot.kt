package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The root under MainActivity: the brand intro plays over the shell and releases the system
 * splash through [handoff]. The intro counts as ready once the saved session has been read, so
 * the shell starts with the right sign-in state; the shell composes underneath from then on and
 * shows through as the intro dissolves.
 */
@Composable
fun LorreNorRoot(factory: VMFactory, session: SessionViewModel, handoff: SplashHandoff) {
    var ready by remember { mutableStateOf(false) }
    var introDone by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // load() runs once per process; later calls return at once.
        factory.container.tokenStore.load()
        ready = true
    }
    Box(Modifier.fillMaxSize()) {
        if (ready) LorreNorApp(factory, session)
        if (!introDone) BrandIntro(ready = ready, handoff = handoff, onFinished = { introDone = true })
    }
}
