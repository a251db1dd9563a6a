/*
 * Shows the creation types of one network, which are handed over in the launching Intent. onCreate
 * applies the day or night theme, sets up the toolbar back button and session, and builds the
 * RecyclerView with a divider. It then attaches an adapter over the parcelable list. Nothing is
 * fetched from the network here. The options menu repeats the networks screen's actions.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_creation_types_new.*

import ru.dralelor.vkt4.data_classes.CreationType
import ru.dralelor.vkt4.rv_adapters.CreationTypesAdapter

class CreationTypesNew : AppCompatActivity() {
    private var typesList = arrayListOf<CreationType>()
    private var user: HashMap<String, String>? = null
    private lateinit var vktSession: VktSessionManager
    /**
     * Set to match the night-mode choice; nothing in this class reads it afterwards.
     */
    private var dialogTheme: Int = 0
    private lateinit var adapter: CreationTypesAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        setContentView(R.layout.activity_creation_types_new)
        setSupportActionBar(creation_types_toolbar)
        toolbarBackbutton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@CreationTypesNew.finish()
            }
        })

        // session is needed by the logout menu action
        vktSession = VktSessionManager(applicationContext)

        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        // The divider is added once here, since this screen fills its list only in onCreate.
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            linearLayoutManager.orientation
        )
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)

        // The caller must put a parcelable CreationType list under "types_array". If the extra is
        // missing, the !! throws and onCreate fails.
        typesList = intent.getParcelableArrayListExtra("types_array")!!
        adapter = CreationTypesAdapter(typesList)
        recyclerView.adapter = adapter
    }

    //Menu methods
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu resource is shared with the networks screen, so the same item ids are handled
        // below.
        menuInflater.inflate(R.menu.creation_networks_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                true
            }
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                true
            }
            R.id.action_logout -> {
                // This closes the task's activities with the same affinity before the session logs
                // out, as on the networks screen.
                this@CreationTypesNew.finishAffinity()
                vktSession.logoutUser()
                true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
