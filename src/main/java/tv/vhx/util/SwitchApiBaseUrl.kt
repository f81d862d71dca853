package tv.vhx.util

import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.RestClient

/**
 * The QA switch of the API server. A switch command is a hidden string (decoded by [Obfuscator]):
 * "qa<N>" selects that QA server and "production" the production one. A text that is no command
 * is left to its caller.
 */
object SwitchApiBaseUrl {

    private val QA_COMMAND = Regex("qa(\\d+)")

    /** Switches the server when [query] is a command, then calls [onSwitched]; false when it isn't one. */
    fun check(query: String, onSwitched: () -> Unit): Boolean {
        // Trimmed and lowercased, so "QA3 " and "qa3" match; a text that doesn't decrypt is no
        // command.
        val command = Obfuscator.strDecrypt(query.trim())?.trim()?.lowercase() ?: return false
        val baseUrl = when {
            command == "production" -> RestClient.PRODUCTION_SERVER
            // The regex must match the whole text: "qa7" selects server 7, "qa7x" is no command.
            QA_COMMAND.matches(command) -> RestClient.QA_SERVER.format(QA_COMMAND.matchEntire(command)!!.groupValues[1].toInt())
            else -> return false
        }
        VHXApplication.preferences.baseUrl = baseUrl
        RestClient.reset()
        onSwitched()
        return true
    }
}
