package io.github.quatetix.mail

import android.content.SharedPreferences

/**
 * What a swipe to one side of a message row does. MailModel.swipe stores the name under
 * "swipe-<side>".
 */
enum class SwipeAction(val label: String, val icon: String) {
    TRASH("Trash", "trash"),
    FLAG("Flag", "flag"),
    MOVE("Move", "folder"),
    NONE("None", "none");

    companion object {
        // An unknown or missing stored name gives the default.
        fun read(preferences: SharedPreferences, side: String, default: SwipeAction): SwipeAction =
            preferences.getString("swipe-$side", null)?.let { name -> entries.firstOrNull { it.name == name } } ?: default
    }
}
