/*
 * Shows a list of creation networks loaded from the server. The screen asks the server for types
 * and prices with the authenticated Retrofit client and parses the JSON reply into CreationNetwork
 * items, each holding its filtered CreationType list. It then fills a RecyclerView that has a
 * divider. onCreate sets the theme, layout, toolbar, session and layout manager. onStart starts a
 * fetch only while networksList is empty, so the fetch runs again until a reply yields at least
 * one network. The options menu opens info screens or logs out.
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

import java.io.PrintWriter
import java.io.StringWriter

import kotlinx.android.synthetic.main.activity_creation_networks_new.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.data_classes.CreationNetwork
import ru.dralelor.vkt4.data_classes.CreationType
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.network_utils.AuthGetRequest
import ru.dralelor.vkt4.rv_adapters.CreationNetworksAdapter

class CreationNetworksNew : AppCompatActivity() {

    private var user: HashMap<String, String>? = null
    private lateinit var vktSession: VktSessionManager
    /**
     * Each successful reply replaces this list with a new one rather than changing it. onStart
     * checks whether it is empty to decide whether to fetch.
     */
    var networksList = arrayListOf<CreationNetwork>()
    lateinit var adapter: CreationNetworksAdapter
    lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Set in onCreate to match the night-mode choice; nothing in this class reads it afterwards.
     */
    private var dialogTheme: Int = 0
    private var authDataRequester: AuthGetRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be chosen before setContentView so that the inflated views use it.
        if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        setContentView(R.layout.activity_creation_networks_new)
        setSupportActionBar(creation_toolbar)
        toolbarBackbutton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@CreationNetworksNew.finish()
            }
        })

        //init session
        vktSession = VktSessionManager(applicationContext)
        user = vktSession.getUserDetails()

        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
    }

    override fun onStart() {
        super.onStart()
        // When the activity comes back with networks already loaded, no new request is made.
        if (networksList.size == 0) {
            getNetworks()
        }
    }

    private fun getNetworks() {

        // The progress bar stays visible until the reply has been handled; onFailure hides it
        // directly.
        runOnUiThread(object : Runnable {
            override fun run() {
                progressBar.visibility = View.VISIBLE
            }
        })

        val authClientCommon = ApiClient.getAuthRetrofitClient(this)
        // Both calls use safe calls, so if getAuthRetrofitClient returns null, nothing is enqueued
        // and neither callback runs.
        val call = authClientCommon?.getTypesPrices(1)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // A missing body becomes "", and JSONObject("") throws JSONException.
                // parseNetworksResponse catches it and returns an empty list, so the next onStart
                // fetches again.
                networksList = parseNetworksResponse(response.body()?.string() ?: "")
                // The adapter wraps the list that was just parsed. It is attached to the
                // RecyclerView below, together with the divider.
                adapter = CreationNetworksAdapter(networksList)

                runOnUiThread(object : Runnable {
                    override fun run() {
                        progressBar.visibility = View.GONE
                        val dividerItemDecoration = DividerItemDecoration(
                            recyclerView.context,
                            linearLayoutManager.orientation
                        )
                        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)

                        recyclerView.adapter = adapter
                    }
                })

            }

            // On failure the list stays empty and the error is shown; the next onStart retries.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                JSONExceptionHandler(this@CreationNetworksNew, t.toString(), resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
            }
        })

    }

    fun parseNetworksResponse(data: String): ArrayList<CreationNetwork> {
        val networksArray = arrayListOf<CreationNetwork>()
        // Any JSONException stops parsing at once. Networks that were already added are kept.
        try {
            val networksResponse = JSONObject(data)
            val jsonData = networksResponse.getJSONObject("data")
            val typesPrices = jsonData.getJSONObject("types_prices")
            // names() is null for an empty object, which gives no networks.
            val jsonNamesArray = typesPrices.names() ?: JSONArray()

            for (t in 0 until jsonNamesArray.length()) {
                val networkJson = typesPrices.getJSONObject(jsonNamesArray.get(t).toString())

                // A network is skipped only when the flag is present and false; if the flag is
                // missing, the network is included.
                if (networkJson.has("render_wtype_in_android_app_creation") && !networkJson.getBoolean("render_wtype_in_android_app_creation")) {
                    continue
                }

                val networkTypesArrayJson = networkJson.getJSONArray("types")
                val creationTypesList = arrayListOf<CreationType>()

                for (n in 0 until networkTypesArrayJson.length()) {
                    val creationTypeJson = networkTypesArrayJson.getJSONObject(n)
                    // A JSON null flag reads as the string "null". It is skipped here, before
                    // getBoolean is called on the next check, which could not turn it into a
                    // boolean.
                    if (creationTypeJson.has("render_in_android_app_creation") && creationTypeJson.getString("render_in_android_app_creation") == "null") {
                        continue
                    }
                    if (creationTypeJson.has("render_in_android_app_creation") && !creationTypeJson.getBoolean("render_in_android_app_creation")) {
                        continue
                    }
                    // Each type carries its own type code and also the wtype of its parent
                    // network.
                    val creationType = CreationType(
                        creationTypeJson.getInt("type"),
                        networkJson.getInt("wtype"),
                        creationTypeJson.getString("name"),
                        creationTypeJson.getString("final_price"),
                        creationTypeJson.getString("desc"),
                        arrayListOf<String>().apply {
                            // Only settings whose value is true are kept, as names. For example,
                            // {"a":true,"b":false} gives ["a"]. A value that is not a boolean
                            // throws JSONException and ends the whole parse.
                            val settingsJson = creationTypeJson.getJSONObject("settings")
                            val settingNames = settingsJson.keys()
                            for (settingName in settingNames) {
                                if (settingsJson.getBoolean(settingName)) {
                                    this.add(settingName)
                                }
                            }
                        },
                        if (creationTypeJson.getString("link_examples") != "null") {
                            val examplesJsonArray = creationTypeJson.getJSONArray("link_examples")
                            val exampleLinksArray = arrayListOf<String>()
                            for (e in 0 until examplesJsonArray.length()) {
                                exampleLinksArray.add(examplesJsonArray.getString(e))
                            }
                            exampleLinksArray
                        } else null
                    )
                    creationTypesList.add(creationType)
                }

                // The network is still added when all of its types were filtered out; its type
                // list is then empty.
                val creationNetwork = CreationNetwork(
                    networkJson.getInt("wtype"),
                    networkJson.getString("name"),
                    networkJson.getString("image"),
                    creationTypesList
                )
                networksArray.add(creationNetwork)
            }

        } catch (e: JSONException) {
            // The full stack trace is turned into text and passed to JSONExceptionHandler, along
            // with the localized title, message and button strings.
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            JSONExceptionHandler(
                this,
                exceptionAsString,
                resources.getString(R.string.error),
                resources.getString(R.string.error_occurred_while_processing_data),
                resources.getString(R.string.error_ok)
            )
        }

        // This may be partial. For example, if the second of three networks lacks "types", only
        // the first is returned.
        return networksArray
    }

    //Menu methods
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true lets the inflated menu be shown.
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
                // finishAffinity closes this activity and the ones below it in the task that share
                // its affinity. The session is then logged out.
                this@CreationNetworksNew.finishAffinity()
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
