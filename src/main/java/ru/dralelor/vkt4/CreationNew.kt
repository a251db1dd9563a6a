/*
 * Runs a screen for creating a task of one type. The CreationType passed in the launching intent
 * decides which form blocks appear, and its price and type id feed the price total and the
 * requests. Edits to the age and friend limits ask the server, through AuthGetRequest, how many
 * users match, and the answers arrive in receivedResponse. A city picker returns the chosen
 * cities, which become removable chips and a comma-joined request parameter. Task creation and
 * promo code checks go through Retrofit calls whose nested callbacks update the form, and a
 * successful promo code rewrites typeInfo.price for later totals.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.flexbox.FlexboxLayout

import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.data_classes.CreationType
import ru.dralelor.vkt4.data_classes.VkCity
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.network_utils.AuthGetRequest
import ru.dralelor.vkt4.utils.afterTextChanged
import ru.dralelor.vkt4.utils.setGone

/**
 * The activity passes itself to the AuthGetRequest built in setInitParams, and receivedResponse
 * handles the answers by their method name.
 */
class CreationNew : AppCompatActivity(), AuthGetRequest.GetRequesterResponse {
    private lateinit var vktSession: VktSessionManager
    /**
     * Alert dialog style, picked in onCreate together with the activity theme, dark or light by
     * the app's night mode flag.
     */
    private var dialogTheme = 0
    /**
     * Session details from VktSessionManager, read once in onCreate and handed to AuthGetRequest.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * Created in setInitParams and used by getExpectedQuantity, so no expected-quantity request
     * can run before setInitParams.
     */
    private lateinit var authDataRequester: AuthGetRequest
    /**
     * The cities currently chosen. A picker result replaces the whole list,
     * CityDeleteClickListener prunes it, the picker gets it back as its starting selection, and
     * the ids are joined into the "towns" parameter.
     */
    var vkCitiesArray = ArrayList<VkCity>()

    /**
     * Task type read from the intent in onCreate. Its settings choose the visible blocks. Its
     * price is a decimal string that calculateFinalPrice parses, and a promo code may overwrite
     * it.
     */
    private lateinit var typeInfo: CreationType

    // Inflate the menu; this adds items to the action bar if it is present.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.creation_networks_menu, menu)
        return true
    }

    /**
     * Most items open an info screen. Logout first finishes the activities that share this one's
     * affinity in the task, then asks the session manager to log out.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            R.id.action_use_rules -> {
                startActivity(Intent(this, UseRules::class.java))
                true
            }
            R.id.action_about_programm -> {
                startActivity(Intent(this, LicenseAgreement::class.java))
                true
            }
            R.id.action_contacts -> {
                startActivity(Intent(this, Contacts::class.java))
                true
            }
            R.id.action_logout -> {
                finishAffinity()
                vktSession.logoutUser()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_ADD_CITIES && resultCode == RESULT_OK) {
            // The city picker's result replaces the whole selection. A picker closed without a
            // result (such as by its error dialog) leaves the selection and its chips as they were.
            vkCitiesArray = data?.extras?.getParcelableArrayList("chosenVkCities") ?: ArrayList()
            // Clearing the container first keeps the chips in step with the new list, so a city
            // dropped in the picker also loses its chip.
            findViewById<FlexboxLayout>(R.id.vkCitiesParentLayout).removeAllViews()
            for (city in vkCitiesArray) {
                val vkCityLayout = layoutInflater.inflate(R.layout.creation_vk_cities_city_layout, null)

                // Only the text before the first comma is shown, e.g. "City, Region" becomes
                // "City". A name without a comma stays whole.
                vkCityLayout.findViewById<TextView>(R.id.cityName).text = city.cityFullName.split(",").first()

                // Both sides of the delete button take the name's layout height, which makes the
                // button square beside the text.
                vkCityLayout.findViewById<ImageButton>(R.id.cityDelete).layoutParams.height = vkCityLayout.findViewById<TextView>(R.id.cityName).layoutParams.height
                vkCityLayout.findViewById<ImageButton>(R.id.cityDelete).layoutParams.width = vkCityLayout.findViewById<TextView>(R.id.cityName).layoutParams.height
                // Each chip gets its own listener holding both its view and its city, so a tap
                // removes exactly that chip and that list entry.
                vkCityLayout.findViewById<ImageButton>(R.id.cityDelete).setOnClickListener(CityDeleteClickListener(vkCityLayout, city, this))

                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                // setMargins takes pixels, so these gaps are not scaled by screen density.
                params.setMargins(5, 5, 20, 20)
                findViewById<FlexboxLayout>(R.id.vkCitiesParentLayout).addView(vkCityLayout, params)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the inflated views pick it up.
        dialogTheme = if (MyApplication.getInstance().isNightModeEnabled) {
            setTheme(R.style.CreationActivityThemeDark)
            R.style.AlertDialogDarkTheme
        } else {
            setTheme(R.style.CreationActivityThemeLight)
            R.style.AlertDialogLightTheme
        }

        setContentView(R.layout.activity_creation_new)
        setSupportActionBar(findViewById<Toolbar>(R.id.vkt_creation_toolbar))
        vktSession = VktSessionManager(applicationContext)
        user = vktSession.userDetails
        // The launching intent must carry a CreationType under "type_item". Without it the !!
        // throws and onCreate fails.
        typeInfo = intent.getParcelableExtra("type_item")!!


        // Blocks are revealed before setInitParams and before the listeners are set. The age and
        // friends fields get their default text here, which the first getExpectedQuantity in
        // setInitParams then reads. Those setText calls fire no change listener yet, because
        // setChangeListeners runs last.
        for (type_field in typeInfo.settings){
            Log.e("type_field", type_field)
            renderCreationBlock(type_field)
        }

        // The examples text is filled only when the type supplies link examples.
        if (typeInfo.linkExamples != null){
            renderExamplesBlock()
        }

        // setInitParams must run before the other two, because it creates authDataRequester and
        // the arrow animation that the listeners use.
        setInitParams()
        setClickListeners()
        setChangeListeners()
    }

    /**
     * Each example is followed by a newline, e.g. ["a", "b"] gives "a\nb\n", so the text ends with
     * an empty line.
     */
    private fun renderExamplesBlock(){
        findViewById<TextView>(R.id.creationLinkExampleText).movementMethod = LinkMovementMethod.getInstance()
        var textWithTag = ""
        for (linkExample in typeInfo.linkExamples!!){
            textWithTag += "$linkExample\n"
        }


        findViewById<TextView>(R.id.creationLinkExampleText).text = textWithTag
    }

    /**
     * Shows the layout block that matches one setting name. The names express, notifications,
     * quantity, subtask_quantity and vary_quantity change nothing here, and unknown names only
     * print to standard output.
     */
    private fun renderCreationBlock(type_field: String){
        when (type_field){
            "task_name" -> {
                findViewById<LinearLayout>(R.id.nameBlock).visibility = View.VISIBLE
            }
            "express" -> {
                return
            }
            "notifications" -> {
                return
            }
            "quantity" -> {
                return
            }
            "subtask_quantity" -> {
                return
            }
            "vary_quantity" -> {
                return
            }
            "towns" -> {
                // The cities block appears only for types whose wtype is 1, even when "towns" is
                // listed.
                if (typeInfo.wtype == 1){
                    findViewById<LinearLayout>(R.id.vkCitiesBlock).visibility = View.VISIBLE
                }
                return
            }
            "url" -> {
                findViewById<LinearLayout>(R.id.linkBlock).visibility = View.VISIBLE
                return
            }
            "link_example" -> {
                findViewById<LinearLayout>(R.id.linkExampleDescBlock).visibility = View.VISIBLE
                return
            }
            "friends_count" -> {
                findViewById<LinearLayout>(R.id.friendsBlock).visibility = View.VISIBLE
                // These default friend limits, 0 to 1000, are what the first getExpectedQuantity
                // sends.
                findViewById<EditText>(R.id.creationMinFriends).setText("0")
                findViewById<EditText>(R.id.creationMaxFriends).setText("1000")
                return
            }
            "quality_account" -> {
                findViewById<LinearLayout>(R.id.qualityAccountsBlock).visibility = View.VISIBLE
                return
            }
            "min_age", "max_age" ->{
                findViewById<LinearLayout>(R.id.ageBlock).visibility = View.VISIBLE
                findViewById<EditText>(R.id.creationMinAge).setText("0")
                findViewById<EditText>(R.id.creationMaxAge).setText("99")
                return
            }
            "sex" -> {
                Log.e("HEEEREE760", "123")
                findViewById<LinearLayout>(R.id.genderBlock).visibility = View.VISIBLE
                // The position order matters. getCreateTaskPostParams and getExpectedQuantity send
                // the selected position, so 0 means it doesn't matter, 1 means female and 2 means
                // male.
                val spinnerArray = arrayOf(resources.getString(R.string.creation_doesnt_matter), resources.getString(R.string.creation_sex_female), resources.getString(R.string.creation_sex_male))

                val spinnerAdapter = ArrayAdapter(this, R.layout.spinner_layout, spinnerArray)
                findViewById<Spinner>(R.id.genderSpinner).adapter = spinnerAdapter
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_layout)

                // The listener only logs. The selection is read later from selectedItemPosition,
                // so picking a gender does not refresh the expected count.
                findViewById<Spinner>(R.id.genderSpinner).onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                        if (position >= 0) {
                            Log.e("task_gender", parentView?.getItemAtPosition(position).toString())
                        }
                        Log.e("genderPosition", findViewById<Spinner>(R.id.genderSpinner).selectedItemPosition.toString())
                    }
                    override fun onNothingSelected(parentView: AdapterView<*>?) {}
                })
                return
            }

            else -> {
                System.out.print("x is neither 1 nor 2")
                return
            }
        }
    }

    /**
     * Loaded in setInitParams and shared by all three collapsible-block arrows.
     */
    private lateinit var animationRotateCenter180: Animation

    companion object {
        /**
         * Request code for the city picker, matched in onActivityResult.
         */
        private const val RC_ADD_CITIES = 4933
    }

    /**
     * Removes one city chip on tap: the view comes out of the flexbox and the city out of the
     * shared list. List removal matches by equals and drops only the first equal entry.
     */
    internal class CityDeleteClickListener(
        private val vkCityLayout: View,
        private val city: VkCity,
        private val parentActivity: CreationNew
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            parentActivity.findViewById<FlexboxLayout>(R.id.vkCitiesParentLayout).removeView(vkCityLayout)
            parentActivity.vkCitiesArray.remove(city)
        }

    }

    /**
     * Handles the answer to task creation. A status other than HTTP 200, an unreadable body or
     * JSON that can't be parsed shows the JSONExceptionHandler error built from the server-request
     * strings. A "success" of 1 shows the server's message and hides the create button, and any
     * other answer shows the message in the error block.
     */
    internal class CreateTaskCallback(private val parentActivity: CreationNew) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            parentActivity.runOnUiThread{
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).bringToFront()
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
            }
            try {
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    parentActivity.runOnUiThread { JSONExceptionHandler(parentActivity, "", parentActivity.resources.getString(R.string.error), parentActivity.resources.getString(R.string.error_server_request), parentActivity.resources.getString(R.string.error_ok)) }
                    return
                }
                // bytes() reads the whole body, and its IOException is caught below.
                val responseString = String(response.body()!!.bytes(), StandardCharsets.UTF_8)
                val json = JSONObject(responseString)
                // getInt and getJSONArray throw JSONException when a key is missing or can't be
                // converted, and that lands in the catch below. For example, a body without
                // "success" is reported like a parse error.
                if (json.getInt("success") == 1) {
                    // create task successful
                    parentActivity.runOnUiThread {
                        parentActivity.findViewById<RelativeLayout>(R.id.progressBar).bringToFront()
                        parentActivity.findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE

                        parentActivity.findViewById<LinearLayout>(R.id.creationSuccessBlock).visibility = View.VISIBLE
                        parentActivity.findViewById<TextView>(R.id.createSuccessText).text = json.getString("msg")
                        // With the button hidden, the same form can't be sent again from it after
                        // a success.
                        parentActivity.findViewById<Button>(R.id.createNewTaskButton).visibility = View.GONE
                    }
                }
                else if (json.getJSONArray("errors").length() > 0){
                    // create task error with error description
                    parentActivity.runOnUiThread {
                        // Reached only when "errors" is non-empty. This branch and the last one
                        // show "msg" in the same error block.
                        parentActivity.findViewById<LinearLayout>(R.id.creationErrorBlock).visibility = View.VISIBLE
                        parentActivity.findViewById<TextView>(R.id.createErrorText).text = json.getString("msg")
                    }
                    return
                }
                else{
                    // another error
                    parentActivity.runOnUiThread {
                        parentActivity.findViewById<LinearLayout>(R.id.creationErrorBlock).visibility = View.VISIBLE
                        parentActivity.findViewById<TextView>(R.id.createErrorText).text = json.getString("msg")
                    }
                }
            } catch (e: JSONException) {
                // error during json parse
                parentActivity.runOnUiThread { JSONExceptionHandler(parentActivity, e.message.orEmpty(), parentActivity.resources.getString(R.string.error), parentActivity.resources.getString(R.string.error_server_request), parentActivity.resources.getString(R.string.error_ok)) }
                return
            } catch (e: IOException) {
                // error during body read
                parentActivity.runOnUiThread { JSONExceptionHandler(parentActivity, e.message.orEmpty(), parentActivity.resources.getString(R.string.error), parentActivity.resources.getString(R.string.error_server_request), parentActivity.resources.getString(R.string.error_ok)) }
                return
            }
        }

        /**
         * A transport failure shows the throwable's message in the error block, not the dialog
         * used for bad responses.
         */
        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            // call to server failed
            parentActivity.runOnUiThread {
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
                parentActivity.findViewById<LinearLayout>(R.id.creationErrorBlock).visibility = View.VISIBLE
                parentActivity.findViewById<TextView>(R.id.createErrorText).text = t.message
            }
            return
        }
    }

    /**
     * Checks a promo code. A status other than 200, or a body that can't be read or parsed, shows
     * the generic error text. A "discount" of 0 shows the server's "desc" as the error, and 1
     * stores the returned "price" in typeInfo and displays it.
     */
    internal class CheckPromoCodeCallback(private val parentActivity: CreationNew) : Callback<ResponseBody?> {
        override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
            parentActivity.runOnUiThread {  parentActivity.findViewById<RelativeLayout>(R.id.progressBar).bringToFront()
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE }
            try {
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    parentActivity.runOnUiThread {
                        parentActivity.findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE
                        parentActivity.findViewById<TextView>(R.id.promocodeErrorText).text = parentActivity.resources.getString(R.string.error)
                    }
                    return
                }
                val responseString = String(response.body()!!.bytes(), StandardCharsets.UTF_8)
                val json = JSONObject(responseString)

                // Values other than 0 and 1 match neither check and leave both promo blocks
                // hidden.
                if (json.getInt("discount") == 0) {
                    // promocode check failed
                    parentActivity.runOnUiThread {  parentActivity.findViewById<TextView>(R.id.promocodeErrorText).text = json.getString("desc")
                        parentActivity.findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE }
                }
                if (json.getInt("discount") == 1) {
                    // promocode check succeed
                    val newPrice = json.getString("price")
                    // Stored on the callback's thread before the UI update, so the next
                    // calculateFinalPrice multiplies by the discounted price. The total already
                    // shown is not recomputed here.
                    parentActivity.typeInfo.price = newPrice

                    parentActivity.runOnUiThread {
                        parentActivity.findViewById<TextView>(R.id.promocodeSuccessText).text =
                            parentActivity.resources.getString(R.string.creation_promocode_succeed_new_price1) + " " + json.getString("desc") + parentActivity.resources.getString(
                                    R.string.creation_promocode_succeed_new_price2)
                        parentActivity.findViewById<LinearLayout>(R.id.promocodeSuccessBlock).visibility = View.VISIBLE

                        parentActivity.findViewById<TextView>(R.id.creationTaskPrice).text = parentActivity.typeInfo.price
                    }
                }
            } catch (e: JSONException) {
                // error during json parse
                parentActivity.runOnUiThread {
                    parentActivity.findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE
                    parentActivity.findViewById<TextView>(R.id.promocodeErrorText).text = parentActivity.resources.getString(R.string.error)
                }
                return
            } catch (e: IOException) {
                // error during body read
                parentActivity.runOnUiThread {
                    parentActivity.findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE
                    parentActivity.findViewById<TextView>(R.id.promocodeErrorText).text = parentActivity.resources.getString(R.string.error)
                }
                return
            }
        }

        override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            // call to server failed
            parentActivity.runOnUiThread {
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).bringToFront()
                parentActivity.findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE

                parentActivity.findViewById<TextView>(R.id.promocodeErrorText).text = t.message
                parentActivity.findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE
            }
            return
        }

    }

    /**
     * Handles AuthGetRequest answers by method name. "check_expected_quantity" puts the raw data
     * between two string resources. "check_promocode" repeats the discount handling of
     * CheckPromoCodeCallback on a JSON string. Any other name only hides the progress bar.
     */
    override fun receivedResponse(data: String, method: String?) {
        this.runOnUiThread {
            findViewById<RelativeLayout>(R.id.progressBar).bringToFront()
            findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
        }

        if (method == "check_expected_quantity") {
            runOnUiThread {
                findViewById<TextView>(R.id.matchedUserQuantity).text = getString(R.string.creation_matches_users_count_init_tex1) + " " + data + " " + getString(R.string.creation_matches_users_count_init_tex2)
            }
        }

        if (method == "check_promocode"){
            try {
                val json = JSONObject(data)

                // A parse error in this path opens the JSONExceptionHandler dialog, while the
                // Retrofit callback uses the promo error block instead.
                if (json.getInt("discount") == 0) {
                    // promocode check failed
                    runOnUiThread {
                        findViewById<TextView>(R.id.promocodeErrorText).text = json.getString("desc")
                        findViewById<LinearLayout>(R.id.promocodeErrorBlock).visibility = View.VISIBLE
                    }
                }
                if (json.getInt("discount") == 1) {
                    // promocode check succeed
                    val newPrice = json.getString("price")
                    typeInfo.price = newPrice

                    runOnUiThread {
                        findViewById<TextView>(R.id.promocodeSuccessText).text =
                        resources.getString(R.string.creation_promocode_succeed_new_price1) + " " + json.getString("desc") + resources.getString(
                                R.string.creation_promocode_succeed_new_price2)
                        findViewById<LinearLayout>(R.id.promocodeSuccessBlock).visibility = View.VISIBLE

                        findViewById<TextView>(R.id.creationTaskPrice).text = typeInfo.price
                    }
                }
            } catch (e: JSONException) {
                // error during json parse
                runOnUiThread { JSONExceptionHandler(this, "", resources.getString(R.string.error), resources.getString(R.string.error_server_request), resources.getString(R.string.error_ok)) }
                return
            }
        }
    }

    /**
     * Builds the create-task body; LinkedHashMap keeps the insertion order. The nearby-towns and
     * quality flags are added only when checked, so unchecked means absent rather than false. The
     * age and friend limits are read even when their blocks stay hidden.
     */
    private fun getCreateTaskPostParams(): Map<String, Any> {
        val params: MutableMap<String, Any> = LinkedHashMap()
        params["type"] = typeInfo.type
        params["url"] = findViewById<EditText>(R.id.creationTaskUrl).text
        params["quantity"] = findViewById<EditText>(R.id.creationQuantity).text

        if (findViewById<CheckBox>(R.id.creationVkCitiesAddNearest).isChecked) {
            params["near_towns"] = true
        }
        if (vkCitiesArray.size > 0){
            var citiesStr = ""
            // City ids are joined with commas, e.g. ids 12 and 345 give "12,345".
            for (vkcity in vkCitiesArray) citiesStr += (if (citiesStr == "") "" else ",") + vkcity.cityId
            params["towns"] = citiesStr
        }

        params["min_age"] = findViewById<EditText>(R.id.creationMinAge).text.toString()
        params["max_age"] = findViewById<EditText>(R.id.creationMaxAge).text.toString()
        params["sex"] = findViewById<Spinner>(R.id.genderSpinner).selectedItemPosition.toString()
        params["min_fr"] = findViewById<EditText>(R.id.creationMinFriends).text.toString()
        params["max_fr"] = findViewById<EditText>(R.id.creationMaxFriends).text.toString()
        params["min_on"] = findViewById<EditText>(R.id.creationMinFriends).text.toString()
        params["max_on"] = findViewById<EditText>(R.id.creationMaxFriends).text.toString()

        if (findViewById<CheckBox>(R.id.creationQualityAccountsCheckbox).isChecked) {
            params["quality"] = true
        }
        return params
    }

    /**
     * Fills the header and price texts from typeInfo, creates authDataRequester, sets the
     * collapsed arrow angles and loads the animation. It then computes the first total and asks
     * for the first expected count.
     */
    private fun setInitParams(){

        findViewById<TextView>(R.id.typePriceTV).text = typeInfo.price
        findViewById<TextView>(R.id.typeNameTV).text = typeInfo.name
        findViewById<TextView>(R.id.creationTaskPrice).text = typeInfo.price
        // Html.fromHtml(...).toString() keeps only the plain text and drops markup and links. The
        // overload that takes a flag is used from API 24 on.
        val desc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // below required for html encoded strings
            Html.fromHtml(typeInfo.desc, Html.FROM_HTML_MODE_LEGACY).toString() // for 24 api and more
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(typeInfo.desc).toString() // or for older api
        }
        findViewById<TextView>(R.id.socDescriptionTextBlock).text = desc

        // Must exist before getExpectedQuantity below and before any change listener can call it.
        authDataRequester = AuthGetRequest(this@CreationNew, user)

        // set default radio button
        findViewById<RadioButton>(R.id.radioPerformersQuantity).isChecked = true

        // set arrow at 45' rotation (default look at collapsed blocks). Usual arrow image is '⭡', so we need rotation to down side of arrow
        findViewById<ImageView>(R.id.promocodeBlockArrow).rotation = 45f
        findViewById<ImageView>(R.id.extraBlockArrow).rotation = 45f
        findViewById<ImageView>(R.id.linkExampleBlockArrow).rotation = 45f

        // Loaded once and reused on every arrow tap.
        animationRotateCenter180 = AnimationUtils.loadAnimation(this, R.anim.rotate_center_180_degrees_animation)

        // Both run once here with the defaults. After that, the change listeners call them.
        calculateFinalPrice()
        getExpectedQuantity()
    }

    /**
     * Wires up navigation, the two quantity radios, task creation, the promo check, three
     * collapsible blocks and the city picker.
     */
    private fun setClickListeners(){
        findViewById<ImageView>(R.id.toolbarBackbutton).setOnClickListener{finish()}
        // The two radios are kept exclusive by hand: each click unchecks the other. Picking a
        // fixed quantity restores the editable look and focus of the quantity field, and picking
        // unlimited greys the field out and makes it unfocusable.
        findViewById<RadioButton>(R.id.radioPerformersQuantity).setOnClickListener {
            findViewById<RadioButton>(R.id.radioPerformersUnlimited).isChecked = false
            when {
                MyApplication.getInstance().isNightModeEnabled -> {findViewById<EditText>(R.id.creationQuantity).setBackgroundResource(R.drawable.rounded_edittext_dark)
                }
                else -> {findViewById<EditText>(R.id.creationQuantity).setBackgroundResource(R.drawable.rounded_edittext)}
            }

            // Focus in touch mode is turned back on as well, because setting isFocusable to false
            // in the unlimited handler also clears it.
            findViewById<EditText>(R.id.creationQuantity).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.creationQuantity).isFocusable = true
            findViewById<EditText>(R.id.creationQuantity).isClickable = true
        }
        findViewById<RadioButton>(R.id.radioPerformersUnlimited).setOnClickListener {
            when {
                MyApplication.getInstance().isNightModeEnabled -> {findViewById<EditText>(R.id.creationQuantity).setBackgroundResource(R.drawable.rounded_edittext_dark_not_focusable)
                }
                else -> {findViewById<EditText>(R.id.creationQuantity).setBackgroundResource(R.drawable.rounded_edittext_not_focusable)}
            }
            findViewById<RadioButton>(R.id.radioPerformersQuantity).isChecked = false
            findViewById<EditText>(R.id.creationQuantity).isFocusable = false
            findViewById<EditText>(R.id.creationQuantity).isClickable = false
        }

        findViewById<Button>(R.id.createNewTaskButton).setOnClickListener {
            Log.e("ddd1", "here1")
            createTask()
        }

        findViewById<Button>(R.id.checkPromocodeButton).setOnClickListener { checkPromoCode() }

        findViewById<LinearLayout>(R.id.linkExampleDescBlock).setOnClickListener {
            if (!findViewById<LinearLayout>(R.id.linkExampleLinksBlock).isShown) { // opening is needed
                findViewById<ImageView>(R.id.linkExampleBlockArrow).startAnimation(animationRotateCenter180) // note: the final position of rotation is 225' not 45' in that case!
                findViewById<ImageView>(R.id.linkExampleBlockArrow).rotation = 45f // so we return to 45' immediate after animation start (animation will not return because of specifics of AnimationUtils)
                findViewById<LinearLayout>(R.id.linkExampleLinksBlock).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.linkExampleBlockArrow).startAnimation(animationRotateCenter180)
                findViewById<ImageView>(R.id.linkExampleBlockArrow).rotation = 225f // so we set 225' immediate after animation start (animation will not set because of specifics of AnimationUtils)
                findViewById<LinearLayout>(R.id.linkExampleLinksBlock).visibility = View.GONE
            }
        }

        // Works the same way as the link-example toggle. isShown is false whenever the block or
        // one of its ancestors is hidden, and the rotation is set right after the animation
        // starts.
        findViewById<LinearLayout>(R.id.extraBlock).setOnClickListener {
            if (!findViewById<LinearLayout>(R.id.extraParamsBlock).isShown){
                findViewById<ImageView>(R.id.extraBlockArrow).startAnimation(animationRotateCenter180)
                findViewById<ImageView>(R.id.extraBlockArrow).rotation = 45f
                findViewById<LinearLayout>(R.id.extraParamsBlock).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.extraBlockArrow).startAnimation(animationRotateCenter180)
                findViewById<ImageView>(R.id.extraBlockArrow).rotation = 225f
                findViewById<LinearLayout>(R.id.extraParamsBlock).visibility = View.GONE
            }
        }
        // The promo code fields open and close with the same toggle.
        findViewById<LinearLayout>(R.id.promocodeDescBlock).setOnClickListener {
            if (!findViewById<LinearLayout>(R.id.promocodeButtonsBlock).isShown){
                findViewById<ImageView>(R.id.promocodeBlockArrow).startAnimation(animationRotateCenter180)
                findViewById<ImageView>(R.id.promocodeBlockArrow).rotation = 45f
                findViewById<LinearLayout>(R.id.promocodeButtonsBlock).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.promocodeBlockArrow).startAnimation(animationRotateCenter180)
                findViewById<ImageView>(R.id.promocodeBlockArrow).rotation = 225f
                findViewById<LinearLayout>(R.id.promocodeButtonsBlock).visibility = View.GONE
            }
        }
        // The current selection goes to the picker so it starts from there, and the picker's
        // answer returns to onActivityResult under RC_ADD_CITIES.
        findViewById<LinearLayout>(R.id.searchVkCitiesButton).setOnClickListener {
            val intent = Intent(this@CreationNew, CreationVkSearchCities::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList("chosenVkCities", vkCitiesArray);
            intent.putExtras(bundle)
            startActivityForResult(intent, RC_ADD_CITIES)
        }
    }

    /**
     * Quantity, radio and quality changes only recompute the local total, while friend and age
     * edits ask the server again for the matching count. Gender and city changes trigger neither.
     */
    private fun setChangeListeners() {
        findViewById<EditText>(R.id.creationQuantity).afterTextChanged { calculateFinalPrice() }
        findViewById<EditText>(R.id.creationMinFriends).afterTextChanged { getExpectedQuantity() }
        findViewById<EditText>(R.id.creationMaxFriends).afterTextChanged { getExpectedQuantity() }
        findViewById<EditText>(R.id.creationMinAge).afterTextChanged { getExpectedQuantity() }
        findViewById<EditText>(R.id.creationMaxAge).afterTextChanged { getExpectedQuantity() }
        // A click that checks one radio also unchecks the other, so both listeners fire and the
        // total is computed twice.
        findViewById<RadioButton>(R.id.radioPerformersUnlimited).setOnCheckedChangeListener { _, _ -> calculateFinalPrice() }
        findViewById<RadioButton>(R.id.radioPerformersQuantity).setOnCheckedChangeListener { _, _ -> calculateFinalPrice() }
        findViewById<CheckBox>(R.id.creationQualityAccountsCheckbox).setOnCheckedChangeListener { _, _ -> calculateFinalPrice() }
    }

    /**
     * Unlimited wins and shows "∞". An empty quantity shows "0.0". Otherwise the total is the
     * quantity times the price string parsed as a Float, doubled for quality accounts: quantity 10
     * at price "1.5" gives 15.0, or 30.0 with quality checked.
     */
    private fun calculateFinalPrice() {
        if (findViewById<RadioButton>(R.id.radioPerformersUnlimited).isChecked) {
            findViewById<TextView>(R.id.creationTotalPrice).text = "∞"
        }
        else if (findViewById<EditText>(R.id.creationQuantity).text.toString() == "") {
            findViewById<TextView>(R.id.creationTotalPrice).text = "0.0"
        }
        else {
            var finalPrice:Float = findViewById<EditText>(R.id.creationQuantity).text.toString().toInt() * typeInfo.price.toFloat()
            if (findViewById<CheckBox>(R.id.creationQualityAccountsCheckbox).isChecked) {
                finalPrice *= 2
            }
            findViewById<TextView>(R.id.creationTotalPrice).text = finalPrice.toString()
        }
    }

    /**
     * Asks for the matching user count with the current age, gender and friend limits. Nearby
     * towns and quality accounts are always sent as "false", and the chosen cities are not sent.
     */
    private fun getExpectedQuantity() {
        val params: Map<String, String> = mapOf(Pair("action", "check_expected_quantity"),
            Pair("type", typeInfo.type.toString()),
            Pair("near_towns", "false"),
            Pair("min_age", findViewById<EditText>(R.id.creationMinAge).text.toString()),
            Pair("max_age", findViewById<EditText>(R.id.creationMaxAge).text.toString()),
            Pair("sex", findViewById<Spinner>(R.id.genderSpinner).selectedItemPosition.toString()),
            Pair("min_fr", findViewById<EditText>(R.id.creationMinFriends).text.toString()),
            Pair("max_fr", findViewById<EditText>(R.id.creationMaxFriends).text.toString()),
            Pair("quality_accounts", "false"))
        authDataRequester.getData(params)
    }

    /**
     * Shows the progress bar and clears the last result before sending. If getAuthRetrofitClient
     * returns null, the safe calls send nothing.
     */
    private fun createTask() {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.creationSuccessBlock).setGone()
            findViewById<LinearLayout>(R.id.creationErrorBlock).setGone()
        }
        val apiService = ApiClient.getAuthRetrofitClient(this)
        val call: Call<ResponseBody?>? = apiService?.createTask(getCreateTaskPostParams())
        call?.enqueue(CreateTaskCallback(this))
    }

    /**
     * Also clears the task result blocks, so after the check only the promo outcome is visible.
     */
    private fun checkPromoCode() {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.progressBar).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.promocodeSuccessBlock).setGone()
            findViewById<LinearLayout>(R.id.promocodeErrorBlock).setGone()
            findViewById<LinearLayout>(R.id.creationSuccessBlock).setGone()
            findViewById<LinearLayout>(R.id.creationErrorBlock).setGone()
        }
        val apiService = ApiClient.getAuthRetrofitClient(this)
        val promocode = findViewById<EditText>(R.id.creationPromocode).text.toString()
        // The code is sent as typed, an empty field included, together with the type id.
        val call: Call<ResponseBody?>? = apiService?.checkPromoCode(promocode, typeInfo.type)
        call?.enqueue(CheckPromoCodeCallback(this))
    }
}
