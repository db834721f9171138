/*
 * Wraps profile, interest, avatar and cover, privacy, password, device, two-factor, blocking and
 * user-search calls of LorreNorApi in suspend methods, building the request object from plain
 * parameters where the call takes one. The class keeps no state beyond the api reference, and no
 * method depends on another having run first, since each makes exactly one api call inside
 * safeCall.
 */
package co.lorrenor.app.data

/**
 * Every method returns whatever safeCall yields for its block, so callers never get the raw
 * LorreNorApi result directly.
 */
class ProfileRepository(private val api: LorreNorApi) {
    suspend fun myProfile() = safeCall { api.myProfile() }
    /**
     * All five values are passed positionally to UpdateProfileRequest, so their order here must
     * match that constructor's parameter order; nulls are forwarded unchanged.
     */
    suspend fun updateProfile(
        displayName: String?,
        bio: String?,
        gender: String?,
        birthdate: String?,
        username: String?,
    ) = safeCall {
        api.updateProfile(UpdateProfileRequest(displayName, bio, gender, birthdate, username))
    }

    suspend fun interests() = safeCall { api.interests() }
    /**
     * Both type and q are forwarded as given, with no trimming or check for an empty query.
     */
    suspend fun searchInterests(type: String, q: String) =
        safeCall { api.interestsSearch(type, q) }

    /**
     * The type and id pair is sent as one InterestToggleRequest body.
     */
    suspend fun toggleInterest(type: String, id: Int) =
        safeCall { api.interestsToggle(InterestToggleRequest(type, id)) }

    suspend fun usernameAvailable(username: String) =
        safeCall { api.usernameAvailable(username) }

    suspend fun updateNickname(displayName: String) =
        safeCall { api.updateNickname(NicknameRequest(displayName)) }

    suspend fun saveAvatar(dataUrl: String) =
        safeCall { api.saveAvatar(AvatarSaveRequest(dataUrl)) }

    suspend fun deleteAvatar() = safeCall { api.deleteAvatar() }

    suspend fun saveCover(dataUrl: String) =
        safeCall { api.saveCover(CoverSaveRequest(dataUrl)) }

    suspend fun deleteCover() = safeCall { api.deleteCover() }

    suspend fun updatePrivacy(req: PrivacyUpdateRequest) =
        safeCall { api.updatePrivacy(req) }

    suspend fun changePassword(current: String, newPassword: String, confirm: String) =
        safeCall { api.changePassword(ChangePasswordRequest(current, newPassword, confirm)) }

    suspend fun devices() = safeCall { api.accountDevices() }
    suspend fun revokeDevice(deviceId: Int) =
        safeCall { api.revokeAppDevice(DeviceRevokeRequest(deviceId)) }

    suspend fun revokeOtherDevices() = safeCall { api.revokeOtherDevices() }
    /**
     * When the caller omits code, the request carries an empty string in its place alongside the
     * enabled flag.
     */
    suspend fun setTwoFactor(enabled: Boolean, code: String = "") =
        safeCall { api.accountTwoFactor(TwoFactorToggleRequest(enabled, code)) }

    suspend fun blocked() = safeCall { api.blockedUsers() }
    suspend fun comments() = safeCall { api.profileComments() }
    /**
     * Sends the same UserIdRequest shape that follow and removeFollower use.
     */
    suspend fun toggleBlock(userId: Int) = safeCall { api.block(UserIdRequest(userId)) }

    suspend fun userProfile(username: String) = safeCall { api.userProfile(username) }
    /**
     * The given userId is passed to api.myLists.
     */
    suspend fun userLists(userId: Int) = safeCall { api.myLists(userId) }
    suspend fun follow(userId: Int) = safeCall { api.follow(UserIdRequest(userId)) }
    suspend fun removeFollower(userId: Int) =
        safeCall { api.removeFollower(UserIdRequest(userId)) }

    suspend fun searchUsers(q: String) = safeCall { api.searchUsers(q) }
    suspend fun discover() = safeCall { api.discoverUsers() }
    suspend fun onlineUsers() = safeCall { api.onlineUsers() }
    /**
     * With the default null, null is forwarded to api.followers as is, and the same holds for
     * following below.
     */
    suspend fun followers(userId: Int? = null) = safeCall { api.followers(userId) }
    suspend fun following(userId: Int? = null) = safeCall { api.following(userId) }
    suspend fun sendReaction(userId: Int, type: String) =
        safeCall { api.sendReaction(UserReactionRequest(userId, type)) }
}
