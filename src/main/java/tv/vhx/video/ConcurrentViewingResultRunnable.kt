/*
 * When run, hands the limit from an error response's details to the fragment's concurrent-viewing
 * result.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.api.response.ErrorResponse

internal class ConcurrentViewingResultRunnable(
    private val view: View,
    private val errorResponse: ErrorResponse,
    private val fragment: VideoDetailFragment
) : Runnable {
    override fun run() {
        // If details or its limit is null, the fragment receives null.
        fragment.setConcurrentViewingFragmentResult(errorResponse.details?.limit)
    }
}
