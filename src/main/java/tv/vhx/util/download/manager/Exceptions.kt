package tv.vhx.util.download.manager

/**
 * Failures of the download layer.
 */
object Exceptions {
    /** The download address of an extra file could not be resolved. */
    class ExtraDownloadFailedException(val extraFileId: Long) :
        Exception("The download of extra file $extraFileId could not be started")
}
