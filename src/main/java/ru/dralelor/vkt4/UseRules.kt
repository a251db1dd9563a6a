/*
 * Shows the usage rules screen with a themed toolbar, an options menu that opens the contacts,
 * license agreement and about screens, and a back image that closes the screen. The night or light
 * theme is chosen from the application flag before super.onCreate, so it is already in force when
 * the layout is inflated.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class UseRules : AppCompatActivity() {
    private var menu: Menu? = null
    var userRulesBackbutton: ImageView? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.use_rules_menu, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item starts its screen on top of this one and returns true to consume the
        // event; any other id goes to the superclass, which returns false for items it does not
        // handle.
        return when (item.itemId) {
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                true
            }
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_rules)
        setSupportActionBar(findViewById(R.id.use_rules_toolbar))
        // findViewById throws ClassCastException if this id is not an ImageView in the layout. The
        // button only finishes this screen, returning to whatever started it.
        userRulesBackbutton = findViewById<ImageView>(R.id.vkt_user_rules_backbutton)
        userRulesBackbutton!!.setOnClickListener { finish() }
    }
}
