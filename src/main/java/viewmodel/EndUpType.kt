package viewmodel

/** How the user left the consent form; its value goes back in the result bundle. */
enum class EndUpType(val value: String) {
    EndUpWithAcceptAll("accept_all"),
    EndUpWithAcceptAllOnSettingsScreen("accept_all_on_settings_screen"),
    EndUpWithAcceptSettings("accept_settings")
}
