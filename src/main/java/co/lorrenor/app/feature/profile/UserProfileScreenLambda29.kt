package co.lorrenor.app.feature.profile

import android.content.Context

import co.lorrenor.app.data.Relationship
import co.lorrenor.app.ui.SessionViewModel

/**
 * Each invocation reruns userProfileScreenAction with the values captured at construction; nothing
 * is cached.
 */
class UserProfileScreenLambda29(
    private val model: SessionViewModel,
    private val relationship: Relationship,
    private val context: Context,
    private val profileModel: UserProfileViewModel,
    private val onDone: () -> Unit,
) : Function0<Unit> {
    override fun invoke() = userProfileScreenAction(model, relationship, context, profileModel, onDone)
}
