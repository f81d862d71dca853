package tv.vhx.api.models.video

/**
 * The state of a video download; [code] is the number the legacy database stored.
 */
enum class DownloadStatus(val code: Int) {
    NONE(0),
    QUEUED(1),
    STARTING(2),
    IN_PROGRESS(3),
    PAUSED(4),
    FAILED(5),
    STOPPED(6),
    COMPLETED(7),
    WAITING_CONNECTION(8);

    companion object {
        /**
         * Null for a code with no value, e.g. 9 or -1. Stored rows hold these codes, so existing
         * codes must not change.
         */
        fun fromCode(code: Int): DownloadStatus? = values().firstOrNull { it.code == code }
    }
}
