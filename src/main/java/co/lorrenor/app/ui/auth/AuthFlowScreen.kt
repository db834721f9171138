package co.lorrenor.app.ui.auth

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.designsystem.FpBrandLogo
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.profile.AvatarArt
import co.lorrenor.app.ui.AuthFlowViewModel
import co.lorrenor.app.ui.AuthStep
import co.lorrenor.app.ui.VMFactory

/**
 * Top-level entry for the auth flow. Renders the brand logo + animated heading, a progress
 * indicator (visible once the user is in the registration flow), the active panel inside an
 * [AnimatedContent] with a directional slide + cross-fade based on the step's rank, and an error
 * line that fades in under the panel when [AuthFlowViewModel.error] is set.
 */
@Composable
fun AuthFlowScreen(
    factory: VMFactory,
    onSuccess: () -> Unit,
) {
    // The model is scoped to the nearest ViewModelStoreOwner, so its step and fields survive
    // recomposition and the transitions below.
    val model: AuthFlowViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // The 420 dp cut-off is inclusive; a 420 dp wide screen still counts as compact.
    val compact = config.screenWidthDp <= 420
    val density = LocalDensity.current
    // Rounded at the current density, e.g. 22 dp at density 2.75 is 60.5 px, which becomes 61.
    // Used as the panel slide distance below.
    val errorShakePx = with(density) { 22.dp.roundToPx() }  // horizontal slide for forward/backward steps
    // Bumped every time [AuthFlowViewModel.error] changes to a non-null value; handed to every panel.
    var errorNonce by remember { mutableIntStateOf(0) }
    // Keyed on the error value, so setting the same message again does not bump the nonce. Going
    // A, then null, then A bumps it again. It also fires on first composition if an error is
    // already set.
    LaunchedEffect(model.error) { if (model.error != null) errorNonce++ }
    // Image picker — runs `GetContent`, turns the picked image into a data URL and writes it onto
    // the model. A non-blank data URL resets the avatar preset to 0.
    var galleryPreview by remember { mutableStateOf<Uri?>(null) }
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        if (uri != null) {
            // The preview is set before conversion, so the picked image still shows if conversion
            // yields null.
            galleryPreview = uri
            val dataUrl = galleryDataUrl(context, uri)
            // A failed conversion stores "" and leaves the preset as it was, because the next line
            // only runs on a non-blank value.
            model.avatarData = dataUrl ?: ""
            if (model.avatarData.isNotBlank()) model.avatarPreset = 0
        }
    }

    // The progress indicator only renders during the registration steps.
    val heading = headingFor(model)
    // Value 0 hides the indicator. No step maps to 1 here, so the bar starts at 2.
    val regProgress = when (model.step) {
        AuthStep.RegCode -> 2
        AuthStep.RegAccount -> 3
        AuthStep.RegProfile -> 4
        else -> 0
    }

    // The backdrop is declared first so it draws beneath the content column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuthBackdrop()

        // systemBarsPadding comes before imePadding so the inset already consumed by the bars is
        // not added twice with the keyboard open. Both sit outside the scroll so they pad the
        // viewport, not the content. The top gap below is 9% of screen height within 8 to 84 dp,
        // e.g. 800 dp gives 72 dp and 1000 dp is capped at 84.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top gap scales with the screen height.
            Spacer(Modifier.height((LocalConfiguration.current.screenHeightDp * 0.09f).coerceIn(8f, 84f).dp))

            // widthIn caps the width first and fillMaxWidth then fills that cap, e.g. a 360 dp
            // screen minus 40 dp padding gives 320 dp, and wide screens stop at 396.
            Column(
                modifier = Modifier.widthIn(max = 396.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand logo, shown on every step.
                FpBrandLogo(size = 56)
                Spacer(Modifier.height(14.dp))

                // Animated heading — cross-fades whenever the heading changes.
                AnimatedContent(
                    targetState = heading,
                    transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(160)) },
                    label = "heading",
                ) { target ->
                    AuthHeading(target)
                }

                Spacer(Modifier.height(24.dp))

                // Registration progress — only visible once the user is in the registration flow.
                AnimatedVisibility(visible = regProgress > 0, enter = fadeIn(), exit = fadeOut()) {
                    // The spacer sits inside the animated block so the gap fades and collapses
                    // together with the bar.
                    Column(horizontalAlignment = Alignment.Start) {
                        AuthProgress(current = regProgress)
                        Spacer(Modifier.height(20.dp))
                    }
                }

                // The panel swap. The slide direction follows the rank order of the two steps.
                AnimatedContent(
                    targetState = model.step,
                    transitionSpec = {
                        val from = rankOf(initialState)
                        val to = rankOf(targetState)
                        // `to < from` steps back: the new content enters from the right and the
                        // old one leaves to the left.
                        val slideDirection = if (to < from) -errorShakePx else errorShakePx
                        (slideInHorizontally(
                            initialOffsetX = { -slideDirection },
                            animationSpec = tween(320, easing = Afx.ease),
                        ) + fadeIn(animationSpec = tween(320))) togetherWith
                            (slideOutHorizontally(
                                targetOffsetX = { slideDirection },
                                animationSpec = tween(320, easing = Afx.ease),
                            ) + fadeOut(animationSpec = tween(320))) using
                            SizeTransform(clip = false) { _, _ -> tween(320, easing = Afx.ease) }
                    },
                    label = "panel",
                ) { step ->
                    when (step) {
                        AuthStep.Start -> StartPanel(model = model, errorNonce = errorNonce, compact = compact, onSuccess = onSuccess)
                        AuthStep.PhoneEntry -> PhoneEntryPanel(model = model, errorNonce = errorNonce)
                        AuthStep.ResetCode -> ResetCodePanel(model = model, errorNonce = errorNonce, compact = compact)
                        AuthStep.ResetPass -> ResetPassPanel(model = model, errorNonce = errorNonce)
                        AuthStep.RegCode -> RegCodePanel(model = model, errorNonce = errorNonce, compact = compact)
                        AuthStep.RegAccount -> RegAccountPanel(model = model, errorNonce = errorNonce)
                        // RegProfilePanel takes no errorNonce, unlike the other panels.
                        AuthStep.RegProfile -> {
                            val onPickPreset = { idx: Int -> AvatarArt.dataUrl(context, idx) }
                            RegProfilePanel(
                                model = model,
                                compact = compact,
                                galleryPreview = galleryPreview,
                                onPickImage = { pickImage.launch("image/*") },
                                onSuccess = onSuccess,
                                onPickPreset = onPickPreset,
                            )
                        }
                    }
                }

                // Error line — fades in/out below the panel when [AuthFlowViewModel.error] is set.
                AnimatedVisibility(
                    visible = model.error != null,
                    enter = fadeIn(animationSpec = tween(200)),
                    exit = fadeOut(animationSpec = tween(200)),
                ) {
                    // The content stays composed during the 200 ms fade-out, when error is already
                    // null, hence the fallback to "".
                    Text(
                        text = model.error ?: "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                        color = Afx.dangerText,
                        fontSize = 13.sp,
                        lineHeight = 25.sp,
                        fontFamily = fpFontFamily,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
