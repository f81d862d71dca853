package tv.vhx.support

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme
import zendesk.support.Support

/**
 * Help centre screen: HelpCenterFragment in the container, which the contact form replaces on the
 * back stack. Support requests go to the API server the app uses.
 */
open class ZendeskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every create and before the help centre fragment is added, with the base
        // URL stored in preferences.
        Support.INSTANCE.init(VHXApplication.preferences.baseUrl)
        applyTheme()
        setContentView(R.layout.activity_zendesk)
        // After a recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(com.zendesk.sdk.R.id.container, HelpCenterFragment())
                .commit()
        }
    }

    /** The requester that the next support request is filed under. */
    class ZendeskIdentity(private val name: String, private val email: String) {
        fun setOnZendesk() = Support.INSTANCE.setIdentity(name, email)
    }
}
