/*
 * Shows a themed list of profile sections and opens each one through the same Profile activity.
 * onCreate picks the dark or light theme from MyApplication before super.onCreate, checks the
 * login through VktSessionManager and caches the user details, then binds each row to
 * openSocNetworkActivity with its own "wtype" string. The options menu opens the static info
 * screens or logs out. onResume restarts the activity when MyApplication flags a theme change, so
 * the theme chosen in onCreate is applied again.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity

class ProfileList : AppCompatActivity() {

    /**
     * Holds the options menu handed to onCreateOptionsMenu; null until the menu is first created.
     */
    private var menu: Menu? = null

    /**
     * Created in onCreate; the logout menu action calls it, which relies on onCreate having run
     * before any menu item can be chosen.
     */
    private lateinit var vktSession: VktSessionManager
    /**
     * User details read from the session in onCreate after checkLogin; null before that.
     */
    private var user: HashMap<String, String>? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.creation_menu, menu)
        this.menu = menu
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_about_programm -> {
                startActivity(Intent(this@ProfileList, LicenseAgreement::class.java))
                return true
            }

            R.id.action_about_programm_info -> {
                startActivity(Intent(this@ProfileList, AboutApp::class.java))
                return true
            }

            R.id.action_contacts -> {
                startActivity(Intent(this@ProfileList, Contacts::class.java))
                return true
            }

            R.id.action_logout -> {
                // Closes this activity and the ones below it in the task with the same affinity,
                // then clears the session.
                finishAffinity()
                vktSession.logoutUser()
                return true
            }

            R.id.action_use_rules -> {
                startActivity(Intent(this@ProfileList, UseRules::class.java))
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        //make this activity immediately reflect theme changes
        if (MyApplication.instance.isThemeChangedShouldRestartProfile){
            MyApplication.instance.isThemeChangedShouldRestartProfile = false
            finish()
            startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_list)

        setSupportActionBar(findViewById(R.id.profile_toolbar))

        vktSession = VktSessionManager(applicationContext)
        vktSession.checkLogin()
        user = vktSession.userDetails

        findViewById<ImageView>(R.id.profileListBackButton).setOnClickListener {
            finish()
        }

        // Each row passes its own fixed wtype string, for example the security row passes "-1" and
        // the VK row "1", so one Profile activity serves every section.
        findViewById<RelativeLayout>(R.id.profileInfoButton).setOnClickListener {
            openSocNetworkActivity("0")
        }

        findViewById<RelativeLayout>(R.id.profileSecurityButton).setOnClickListener{
            openSocNetworkActivity("-1")
        }

        findViewById<RelativeLayout>(R.id.vkButton).setOnClickListener{
            openSocNetworkActivity("1")
        }

        findViewById<RelativeLayout>(R.id.twButton).setOnClickListener{
            openSocNetworkActivity("3")
        }

        findViewById<RelativeLayout>(R.id.ytButton).setOnClickListener{
            openSocNetworkActivity("5")
        }

        findViewById<RelativeLayout>(R.id.okButton).setOnClickListener{
            openSocNetworkActivity("8")
        }

        findViewById<RelativeLayout>(R.id.quoraButton).setOnClickListener{
            openSocNetworkActivity("10")
        }

        findViewById<RelativeLayout>(R.id.tiktokButton).setOnClickListener{
            openSocNetworkActivity("11")
        }

        findViewById<RelativeLayout>(R.id.tumblrButton).setOnClickListener{
            openSocNetworkActivity("13")
        }

        findViewById<RelativeLayout>(R.id.likeeButton).setOnClickListener{
            openSocNetworkActivity("17")
        }

    }

    /**
     * Starts Profile with wtype stored as a string extra under the key "wtype".
     */
    private fun openSocNetworkActivity(wtype: String){
        val profileIntent = Intent(this, Profile::class.java)
        profileIntent.putExtra("wtype", wtype)
        startActivity(profileIntent)
    }

}
