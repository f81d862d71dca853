// Stand-in for the Zendesk support SDK's resources (the SDK is not served): the container that
// its screens are hosted in is the app's own `container` id.
package com.zendesk.sdk

object R {
    object id {
        val container: Int get() = tv.vhx.R.id.container
    }
}
