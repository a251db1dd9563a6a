/*
 * Contact screen with a toolbar menu leading to the license agreement, app info and usage rules
 * screens, a back button that closes it, and a button that opens the support ticket list. onCreate
 * applies the night or day theme, inflates the layout, installs the toolbar as the action bar and
 * creates the session manager that the question button checks. Menu selections not handled here
 * fall through to the superclass.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class Contacts : AppCompatActivity() {

    private var menu: Menu? = null
    /**
     * Assigned in onCreate before the click listener that reads it is attached, so the listener
     * never sees it uninitialised.
     */
    private lateinit var vktSession: VktSessionManager
    var littleProgressBar : ProgressBar? = null
    var scrollview: ScrollView? = null
   
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.contacts_menu, menu)
        this.menu = menu;
        // Returning true lets the inflated contacts_menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item opens its screen on top of this one and returns true to consume the
        // event.
        return when (item.itemId) {
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)
        // The layout's toolbar serves as the action bar, which is where onCreateOptionsMenu places
        // contacts_menu.
        setSupportActionBar(findViewById<Toolbar>(R.id.contacts_toolbar))
        vktSession = VktSessionManager(applicationContext)
        
        scrollview = findViewById<ScrollView>(R.id.contacts_scroll)

        val backButton: ImageView = findViewById(R.id.backButton)
        backButton.setOnClickListener{
            finish()
        }
        
        val sendQuestionButton: Button = findViewById(R.id.sendQuestionButton)
        sendQuestionButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Without a session the toast only informs the user; the ticket list is opened in
                // either case.
                if (!vktSession.isSessionSet()) {
                    Toast.makeText(this@Contacts, resources.getString(R.string.contacts_should_login), Toast.LENGTH_LONG).show()
                }
                startActivity(Intent(this@Contacts, SupportTicketsList::class.java))
            }
        })
    }
}
