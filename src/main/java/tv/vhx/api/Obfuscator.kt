package tv.vhx.api

/**
 * Reveals the strings the code keeps hidden from a reader (the QA secrets). This build carries no
 * key for them, so nothing is revealed: every cipher text decodes to null, and what hides behind
 * one stays closed.
 */
object Obfuscator {
    /**
     * The parameter is never read; this build returns null for every input.
     */
    @Suppress("UNUSED_PARAMETER")
    fun strDecrypt(cipherText: String): String? = null
}
