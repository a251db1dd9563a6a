package ru.dralelor.vkt4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ru.dralelor.vkt4.data_classes.VkCity
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.network_utils.AuthGetRequest
import ru.dralelor.vkt4.rv_adapters.CreationVkCitiesSearchAdapter
import java.util.Locale

/**
 * Lets the user pick cities from the full list. The picks always come back as RESULT_OK under
 * "chosenVkCities", whether the user leaves by the Done item, the back key or the toolbar back
 * button. The button of a load error's dialog closes the screen without a result.
 */
class CreationVkSearchCities : AppCompatActivity(), AuthGetRequest.GetRequesterResponse, CreationVkCitiesSearchAdapter.CallbackInterface {

    private lateinit var textCartItemCount:TextView
    lateinit var adapter: CreationVkCitiesSearchAdapter
    private lateinit var vktSession:VktSessionManager
    private var dialogTheme: Int = 0
    private lateinit var authDataRequester: AuthGetRequest
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * This same list instance is handed to the adapter in onCreate. Cities are appended to it in
     * place, so notifyDataSetChanged is enough to show them.
     */
    var fullVkCities = arrayListOf<VkCity>()
    private var chosenVkCities = arrayListOf<VkCity>()
    private lateinit var user: HashMap<String, String>
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.creation_vk_cities_selector_menu,menu)
        val menuItem:MenuItem = menu.findItem(R.id.action_cart)
        val actionView:View = menuItem.actionView
        textCartItemCount = actionView.findViewById(R.id.cart_badge)
        // The badge starts from the count passed in the intent or restored from state. After that,
        // passDataCallback keeps it current.
        textCartItemCount.text = chosenVkCities.size.toString()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //get selected item
        when (item.itemId) {
            R.id.action_done -> {
                returnCities()
                return true
            }
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                return true
            }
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
            R.id.action_logout -> {
                finishAffinity()
                vktSession.logoutUser()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun receivedResponse(data: String, method: String?) {
        if (method == "get_vk_cities"){

        }
    }

    override fun passDataCallback(chosenCities: ArrayList<VkCity>) {
        // The list from the adapter replaces ours, so returnCities sends back exactly what the
        // adapter holds.
        chosenVkCities = chosenCities
        textCartItemCount.text = chosenCities.size.toString()
        adapter.notifyDataSetChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("fullVkCities",fullVkCities)
        outState.putParcelableArrayList("chosenVkCities",chosenVkCities)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Both keys are always written in onSaveInstanceState, so a restored bundle is expected to
        // carry them. The cities are copied: a load still running for the screen before this one
        // adds to the list it saved.
        fullVkCities = ArrayList(savedInstanceState.getParcelableArrayList<VkCity>("fullVkCities")!!)
        chosenVkCities = savedInstanceState.getParcelableArrayList("chosenVkCities")!!

        // On recreation onCreate skips getCitiesData, so the bar is hidden here and the restored
        // lists go to the adapter.
        findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE

        adapter.setItems(fullVkCities)
        adapter.setChosenItems(chosenVkCities)
        adapter.notifyDataSetChanged()
        // A screen recreated before the cities arrived loads them again.
        if (fullVkCities.isEmpty()) getCitiesData()
    }

    override fun onBackPressed() {
        // returnCities() sets the result before finishing the activity
        returnCities()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is chosen before setContentView so the layout is inflated with it.
        if (MyApplication.instance.isNightModeEnabled()) {
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }

        setContentView(R.layout.activity_creation_vk_search_cities)
        val toolbar = findViewById<Toolbar>(R.id.vkCitiesToolbar)
        setSupportActionBar(toolbar)
        findViewById<ImageView>(R.id.toolbarBackbutton).setOnClickListener ( object : View.OnClickListener {
            override fun onClick(v: View?) {
                returnCities()
            }
        })

        vktSession = VktSessionManager(applicationContext)
        user = vktSession.getUserDetails()
        // If the caller passes no selection, we start with an empty one.
        chosenVkCities = intent.getParcelableArrayListExtra<VkCity>("chosenVkCities") ?: arrayListOf()

        authDataRequester = AuthGetRequest(this, user)
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            findViewById<RecyclerView>(R.id.recyclerView).context,
            linearLayoutManager.orientation
        )
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
        // The adapter gets both lists by reference. It starts with the full list unfiltered.
        adapter = CreationVkCitiesSearchAdapter(fullVkCities,chosenVkCities, this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        val searchView: SearchView = findViewById(R.id.searchViewVkCities)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke refilters. Returning false leaves the SearchView's default
                // handling in place.
                adapter.setItems(matchedCities(newText))
                adapter.notifyDataSetChanged()
                return false
            }
        })
        // Data is fetched here only on a fresh start. After recreation the lists come from the
        // saved bundle instead, or onRestoreInstanceState fetches them if none had arrived.
        if (savedInstanceState == null) {
            getCitiesData()
        }
    }

    private fun getCitiesData() {

        runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<RelativeLayout>(R.id.progressBar).visibility = View.VISIBLE
            }
        })

        val userClient = ApiClient.getAuthRetrofitClient(this)
        if(userClient != null){
            val call: Call<ResponseBody>? = userClient.getVkCities()
            if (call != null) {
                call.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        // The expected body is {"data":{"cities":[{"id":int,"name":string}]}}. The
                        // numeric id is stored as a string. An error status has no body, and ""
                        // fails to parse.
                        val jsonData = response.body()?.string() ?: ""
                        try {
                            val jObj = JSONObject(jsonData)
                            val jsonObject = jObj.getJSONObject("data")
                            val jsonArray = jsonObject.getJSONArray("cities")

                            for (i in 0 until jsonArray.length()) {
                                val jsonInner = jsonArray.getJSONObject(i)
                                val cityId = jsonInner.getInt("id").toString()
                                val cityName = jsonInner.getString("name")
                                val vkCity = VkCity(cityId, cityName)
                                // Cities are appended, never cleared, so a second successful load
                                // would list each city twice.
                                fullVkCities.add(vkCity)
                            }
                            // The bar is hidden and the list refreshed only after a full parse. A
                            // JSONException hides the bar and shows the error.
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
                                    adapter.notifyDataSetChanged()
                                }
                            })
                        } catch (e: JSONException) {
                            Log.e("errorina", e.toString())
                            findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
                            JSONExceptionHandler(this@CreationVkSearchCities, e.toString(), resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
                        JSONExceptionHandler(this@CreationVkSearchCities, t.toString(), resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok))
                    }
                })
            }
        }
        // The same action is also requested through AuthGetRequest. That reply arrives in
        // receivedResponse under "get_vk_cities".
        authDataRequester.getData(mapOf("action" to "get_vk_cities"))
    }

    private fun returnCities() {
        val intent = Intent()
        val b = Bundle()
        b.putParcelableArrayList("chosenVkCities", chosenVkCities)
        intent.putExtras(b)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // Search Filter
    fun matchedCities(charText: String): ArrayList<VkCity> {
        // Matching is a case-insensitive substring test on cityFullName, using the default
        // locale. For example, "мос" matches "Москва". An empty query returns fullVkCities itself
        // rather than a copy.
        return when (charText.toLowerCase(Locale.getDefault()).isEmpty()) {
            true -> fullVkCities
            false -> {
                fullVkCities.filter {
                        city -> city.cityFullName.toLowerCase(
                    Locale.getDefault()
                )
                    .contains(charText.toLowerCase(Locale.getDefault()))
                }.toCollection(arrayListOf())
            }
        }
    }

}
