package tv.vhx.video

/** The video is not available in the user's region. */
class GeoBlockedContentException : Exception()
