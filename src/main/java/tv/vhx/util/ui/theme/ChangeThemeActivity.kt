/*
 * A screen that lists the two themes in a RecyclerView. Each row's title comes from the themes
 * list. A tap on a row writes that row's light flag to the preferences, sets RESULT_OK and
 * finishes. The reset button's click is handled by ChangeThemeActivityClickListener, which is
 * given the button, one second in milliseconds and this activity.
 */
package tv.vhx.util.ui.theme

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme
import tv.vhx.extension.inflate

/**
 * Theme picker: a tap on a theme stores it, the reset button clears the stored choice (back to the
 * site's default); both return RESULT_OK so the caller can apply the theme.
 */
class ChangeThemeActivity : AppCompatActivity() {

    /** Title and whether it is the light theme. */
    private val themes by lazy {
        // The list order sets the row order: dark at position 0, light at position 1. Each row's
        // boolean is the value written to useLightTheme.
        listOf(
            getString(R.string.general_theme_dark_title_text) to false,
            getString(R.string.general_theme_light_title_text) to true
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView so that the layout is inflated under the chosen theme.
        applyTheme()
        setContentView(R.layout.activity_change_theme)

        findViewById<RecyclerView>(R.id.theme_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = object : RecyclerView.Adapter<ThemeViewHolder>() {
                override fun getItemCount(): Int = themes.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    ThemeViewHolder(parent.inflate(R.layout.theme_item))

                override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
                    val (title, isLight) = themes[position]
                    holder.itemView.findViewById<TextView>(R.id.theme_item_click_container).text = title
                    // The holder's click action is replaced on every bind, so a recycled row
                    // always stores the theme of the position it currently shows.
                    holder.onClick = {
                        VHXApplication.preferences.useLightTheme = isLight
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        }

        findViewById<TextView>(R.id.theme_reset_button).let {
            it.setOnClickListener(ChangeThemeActivityClickListener(it, TimeUnit.SECONDS.toMillis(1), this))
        }
    }
}
