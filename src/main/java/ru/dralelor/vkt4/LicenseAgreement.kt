/*
 * Shows a screen built from the activity_about_programm layout, with its own toolbar. Its menu
 * opens the AboutApp, Contacts and UseRules screens, and a back image in the toolbar closes it.
 * The theme follows the app's night mode setting.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class LicenseAgreement: AppCompatActivity() {
    private var menu: Menu? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_programm_menu,menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //get selected item
        when (item.itemId) {
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                return true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                return true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The theme is set before super.onCreate and setContentView, so the layout is inflated with
     * the chosen dark or light style.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (MyApplication.instance.isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_programm)
        setSupportActionBar(findViewById(R.id.about_programm_toolbar))

        // The back image only finishes this screen, so the screen that opened it gets no result.
        findViewById<ImageView>(R.id.vktLicenseBackbutton).setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

    }
}
