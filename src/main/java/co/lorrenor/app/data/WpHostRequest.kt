package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// 待处理的"请求"：movie = 想选的那部；requester = 发起者身份。
@Serializable
data class WpHostRequest(val room_id: Int = 0, val room_code: String = "",
    val room_status: String = "", val movie: WatchMovie = WatchMovie(),
    val requester: UserCardDto = UserCardDto())
