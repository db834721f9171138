package co.lorrenor.app.ui

import co.lorrenor.app.data.ApiResult

internal suspend fun renameList(model: MyProfileViewModel, title: String, id: Int, visibility: String) {
    val t = title.trim()
    // A blank or all-space title sends no request and shows no toast.
    if (t.isEmpty()) return
    when (val r = model.container.contentRepository.updateList(id, t, visibility)) {
        is ApiResult.Success -> {
            // Local state changes only after the server accepts; openedList is kept in step.
            model.lists = model.lists.map { if (it.id == id) it.copy(title = t, visibility = visibility) else it }
            model.openedList?.let { if (it.id == id) model.openedList = it.copy(title = t, visibility = visibility) }
            model.setToast("لیست به\u200cروزرسانی شد.")
        }
        is ApiResult.Failure -> model.setToast("ذخیره تغییرات انجام نشد.")
    }
}
