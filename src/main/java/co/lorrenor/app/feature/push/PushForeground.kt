package co.lorrenor.app.feature.push

/**
 * Process-wide foreground state shared by the push handling and the UI.
 * Both fields are volatile so every thread reads the latest write.
 */
object PushForeground {
    /** Conversation id of the chat thread currently on screen (0 = not open). */
    @Volatile
    var openThread: Int = 0

    /** True while the app is foregrounded. */
    @Volatile
    var visible: Boolean = false
}
