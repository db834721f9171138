package co.lorrenor.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory

// Recomposes the profile screen content with the captured arguments.
class UserProfileScreenLambda18(
    private val factory: VMFactory,
    private val model: SessionViewModel,
    private val label: String,
    private val onBack: () -> Unit,
    private val onAction: @Composable () -> Unit,
    private val onShare: () -> Unit,
    private val onFollow: (ProfileDto) -> Unit,
    private val onBlock: (ProfileDto) -> Unit,
    private val content: @Composable () -> Unit,
    private val onReport: (ProfileDto) -> Unit,
    private val onEdit: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments pass by position, so this order must match userProfileScreenContent's parameters.
     * The three changed words and the flags go through untouched, so recomposition keeps the
     * caller's change tracking.
     */
    override fun invoke(composer: Composer, flags: Int) = userProfileScreenContent(factory, model, label,
        onBack,
        onAction,
        onShare,
        onFollow,
        onBlock,
        content,
        onReport,
        onEdit,
        changed,changed1,changed2,composer,flags)
}
