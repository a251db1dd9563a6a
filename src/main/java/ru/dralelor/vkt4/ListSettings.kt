/*
 * Shows the list settings screen. It takes a PermissionsData from the launching intent and ticks
 * checkboxes from its typed permission entries. After that, every checkbox change updates the same
 * permissionsData in place and is sent to the server through ApiClient. The toolbar back button
 * and the system back press both return that changed object to the caller with RESULT_OK, so the
 * caller sees local changes even if a request never reached the server. The theme switch stores
 * the night-mode flag and relaunches this activity with the same data, and any request that fails
 * at the transport level logs the user out.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.dralelor.vkt4.data_classes.UpdateUserNotificationsSettingsBody
import ru.dralelor.vkt4.data_classes.UpdateUserPriceSliderBody
import ru.dralelor.vkt4.data_classes.UpdateUserSettingsBody
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionsData
import ru.dralelor.vkt4.network_utils.ApiClient
import ru.dralelor.vkt4.network_utils.ApiInterface
import ru.dralelor.vkt4.utils.setGone

class ListSettings : AppCompatActivity() {
    private var menu: Menu? = null
    private lateinit var vktSession: VktSessionManager
    private var user: HashMap<String, String>? = null
    /**
     * Bound in onCreate to the PREF_NAME file; the editor is reused by the notifications checkbox
     * listener on every toggle.
     */
    private lateinit var pref: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var permissionsData: PermissionsData
    var minPrice: Float = 0.10f
    var maxPrice: Float = 2.0f
    var priceStep: Float = 0.01f
    var minPriceCurrent: Float = 0.10f
    var maxPriceCurrent: Float = 2.0f
    var exceptionErrorText: String? = null
    /**
     * Local half of the notifications setting, read once in onCreate; the notifications checkbox
     * starts ticked only when this and the server's type 1 entry agree.
     */
    var isTaskNotificationsPermitted = false

    companion object {
        private const val PREF_NAME = "tasksNotificationsPrefs"
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.camps_menu, menu)
        this.menu = menu
        return true
    }

    /**
     * Each item except logout opens an information screen on top of this one and reports the item
     * as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_logout -> {
                // finishAffinity closes this activity and those below it in the task before the
                // session is ended.
                finishAffinity()
                vktSession.logoutUser()
                true
            }
            R.id.action_about_programm_info -> {
                val aboutAppIntent = Intent(this, AboutApp::class.java)
                startActivity(aboutAppIntent)
                true
            }
            R.id.action_contacts -> {
                val contactsIntent = Intent(this, Contacts::class.java)
                startActivity(contactsIntent)
                true
            }
            R.id.action_use_rules -> {
                val useRuleIntent = Intent(this, UseRules::class.java)
                startActivity(useRuleIntent)
                true
            }
            R.id.action_about_programm -> {
                val licenseAgreementIntent = Intent(this, LicenseAgreement::class.java)
                startActivity(licenseAgreementIntent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The result must be set before super.onBackPressed finishes the activity, or the caller
     * receives no data.
     */
    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra("permissionsData", permissionsData)
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme has to be chosen before super.onCreate and setContentView, otherwise the views
        // inflate with the theme from the manifest.
        if (MyApplication.instance.isNightModeEnabled) setTheme(R.style.CommonActivityThemeDark)
        else setTheme(R.style.CommonActivityThemeLight)
        vktSession = VktSessionManager(applicationContext)

        super.onCreate(savedInstanceState)

        vktSession.checkLogin()

        user = vktSession.getUserDetails()

        setContentView(R.layout.activity_list_settings)

        setSupportActionBar(findViewById(R.id.list_settings_toolbar))

        // The dark theme option is hidden on API 22 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val darkThemeBlock: LinearLayout = findViewById(R.id.darkThemeBlock)
            darkThemeBlock.setGone()
        }

        val darkThemeSwitch: Switch = findViewById(R.id.darkThemeSwitch)
        // The checked state is set before any listener is attached, so this assignment does not
        // trigger the restart below.
        darkThemeSwitch.isChecked = MyApplication.instance.isNightModeEnabled


        val darkThemeSwitchObject: Switch = this.findViewById(R.id.darkThemeSwitch)
        darkThemeSwitchObject.setOnCheckedChangeListener { buttonView, isChecked ->
            val mPreferences =
                getSharedPreferences("AppGlobalSettingsPrefs", MODE_PRIVATE)
            val editor = mPreferences.edit()
            editor.putBoolean("nightMode", isChecked)
            editor.apply()

            MyApplication.instance.isNightModeEnabled = isChecked
            // Both restart flags are only raised here; this class never clears them.
            MyApplication.instance.isThemeChangedShouldRestartList = true
            MyApplication.instance.isThemeChangedShouldRestartCamps = true

            // Restart this screen so the new theme is applied
            val mIntent = Intent(this, ListSettings::class.java)
            // The relaunch must carry permissionsData, because onCreate fails without it. The
            // field is assigned later in onCreate, but this listener can only fire after onCreate
            // has returned, so it is initialized by then.
            mIntent.putExtra("permissionsData", permissionsData)
            finish()
            startActivity(mIntent)
        }

        pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        editor = pref.edit()
        // Defaults to false when the key is absent, so on first run the notifications checkbox
        // stays unchecked whatever the server says.
        isTaskNotificationsPermitted = pref.getBoolean("isTaskNotificationsPermitted", false)

        val bundle: Bundle? = intent.extras
        // Throws if the launching intent has no "permissionsData" extra. Every caller, including
        // the theme restart above, must pass it.
        permissionsData = bundle!!.getParcelable("permissionsData")!!


        // Maps each permission type to one control. Types 30 and 31 are scaled by 100, so a value
        // of 25 gives 0.25f. For the checkbox types only a value of exactly 1 ticks the box; any
        // other value leaves the layout's own state. If a type repeats, the later entry wins for
        // 30 and 31.
        for (permission in permissionsData.permissions) {
            if (permission.type == 30) minPriceCurrent = permission.value.toFloat() / 100f
            if (permission.type == 31) maxPriceCurrent = permission.value.toFloat() / 100f
            if (permission.type == 1 && permission.value == 1 && isTaskNotificationsPermitted) findViewById<CheckBox>(
                R.id.showNotificationsCheckbox
            ).isChecked =
                true
            if (permission.type == 11 && permission.value == 1) findViewById<CheckBox>(R.id.showVkTasksCheckbox).isChecked =
                true
            if (permission.type == 13 && permission.value == 1) findViewById<CheckBox>(R.id.showTwTasksCheckbox).isChecked =
                true
            if (permission.type == 14 && permission.value == 1) findViewById<CheckBox>(R.id.showInTasksCheckbox).isChecked =
                true
            if (permission.type == 15 && permission.value == 1) findViewById<CheckBox>(R.id.showYtTasksCheckbox).isChecked =
                true
            if (permission.type == 18 && permission.value == 1) findViewById<CheckBox>(R.id.showOkTasksCheckbox).isChecked =
                true
            if (permission.type == 19 && permission.value == 1) findViewById<CheckBox>(R.id.showAndroidTasksCheckbox).isChecked =
                true
            if (permission.type == 20 && permission.value == 1) findViewById<CheckBox>(R.id.showQuoraTasksCheckbox).isChecked =
                true
            if (permission.type == 21 && permission.value == 1) findViewById<CheckBox>(R.id.showTikTokTasksCheckbox).isChecked =
                true
            if (permission.type == 23 && permission.value == 1) findViewById<CheckBox>(R.id.showTumblrTasksCheckbox).isChecked =
                true
            if (permission.type == 24 && permission.value == 1) findViewById<CheckBox>(R.id.showVimeoTasksCheckbox).isChecked =
                true
            if (permission.type == 26 && permission.value == 1) findViewById<CheckBox>(R.id.showSoundcloudTasksCheckbox).isChecked =
                true
            if (permission.type == 27 && permission.value == 1) findViewById<CheckBox>(R.id.showLikeeTasksCheckbox).isChecked =
                true
        }

        // Returns the same result as onBackPressed, but ends the screen with finish() directly.
        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val resultIntent = Intent()
                resultIntent.putExtra("permissionsData", permissionsData)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        })

        // Listeners are attached only after the loop above has ticked the boxes, so the initial
        // state sends no requests. Each listener passes the same type number that the loop reads
        // for its checkbox, so the two places must change together.
        findViewById<CheckBox>(R.id.showVkTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(11, flag)
        }

        findViewById<CheckBox>(R.id.showTwTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(13, flag)
        }

        findViewById<CheckBox>(R.id.showInTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(14, flag)
        }

        findViewById<CheckBox>(R.id.showYtTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(15, flag)
        }

        findViewById<CheckBox>(R.id.showOkTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(18, flag)
        }

        findViewById<CheckBox>(R.id.showAndroidTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(19, flag)
        }

        findViewById<CheckBox>(R.id.showQuoraTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(20, flag)
        }

        findViewById<CheckBox>(R.id.showTikTokTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(21, flag)
        }

        findViewById<CheckBox>(R.id.showTumblrTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(23, flag)
        }

        findViewById<CheckBox>(R.id.showVimeoTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(24, flag)
        }

        findViewById<CheckBox>(R.id.showSoundcloudTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(26, flag)
        }

        findViewById<CheckBox>(R.id.showLikeeTasksCheckbox).setOnCheckedChangeListener { _, isChecked ->
            val flag = if (isChecked) 1 else 0
            updatePermissions(27, flag)
        }

        findViewById<CheckBox>(R.id.showNotificationsCheckbox).setOnCheckedChangeListener { _, isChecked ->
            editor.clear()
            editor.putBoolean("isTaskNotificationsPermitted", isChecked)
            editor.apply()
            // The server receives 1 for checked and 0 for unchecked, matching the values the loop
            // in onCreate checks for type 1.
            val notificationsFlag = if (isChecked) 1 else 0
            updateNotificationsSettings(notificationsFlag)
        }

        // The per-channel notification settings action needs API 26, so on older versions the link
        // is hidden instead of wired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val showNotificationsAndroidSettingsBlock: TextView =
                findViewById(R.id.showNotificationsAndroidSettings)
            showNotificationsAndroidSettingsBlock.setGone()
        } else {
            val showNotificationsAndroidSettingsBlock: TextView =
                findViewById(R.id.showNotificationsAndroidSettings)
            showNotificationsAndroidSettingsBlock.setOnClickListener {
                // Opens the system settings page for the channel with this ID, limited to this
                // app's package.
                val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                intent.putExtra("android.provider.extra.CHANNEL_ID", "my_channel_id_02")
                intent.putExtra("android.provider.extra.APP_PACKAGE", this.packageName)
                startActivity(intent)
            }
        }
    }

    /**
     * The local permissionsData entry is changed before the request is sent, whatever the
     * request's outcome. If no entry has that type, local data stays as it was but the request is
     * still sent. When getAuthRetrofitClient returns null, nothing is sent and the session is not
     * touched. The body carries a one-element list holding the type and the new value.
     */
    private fun updatePermissions(fieldToUpdate: Int, valueForField: Int) {
        permissionsData.permissions.firstOrNull { it.type == fieldToUpdate }
            ?.let { it.value = valueForField }


        val apiService: ApiInterface? = ApiClient.getAuthRetrofitClient(this)

        apiService?.updateUserSettings(
            UpdateUserSettingsBody(
                arrayListOf(fieldToUpdate),
                valueForField
            )
        )?.enqueue(object : Callback<ResponseBody> {

            // The response's status and body are not examined; only onFailure has any effect.
            override fun onResponse(
                call: Call<ResponseBody?>,
                @NonNull response: Response<ResponseBody?>
            ) {

            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                @NonNull t: Throwable
            ) {
                // A transport failure ends the session through logoutUser, and this activity is
                // not finished here.
                vktSession.logoutUser()
            }
        })
    }

    private fun updateSlider(minPrice: Int, maxPrice: Int) {
        permissionsData.permissions.firstOrNull { it.type == 30 }?.let { it.value = minPrice }
        permissionsData.permissions.firstOrNull { it.type == 31 }?.let { it.value = maxPrice }

        val apiService: ApiInterface? = ApiClient.getAuthRetrofitClient(this)

        apiService?.updateUserSliderSettings(
            UpdateUserPriceSliderBody(
                arrayListOf(minPrice, maxPrice)
            )
        )?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                @NonNull t: Throwable
            ) {
                vktSession.logoutUser()
            }
        })
    }

    /**
     * Follows the same local-then-remote pattern as updatePermissions, but with the fixed
     * permission type 1 and a body holding only the value.
     */
    private fun updateNotificationsSettings(valueOfNotificationsSettings: Int) {
        permissionsData.permissions.firstOrNull { it.type == 1 }
            ?.let { it.value = valueOfNotificationsSettings }


        val apiService: ApiInterface? = ApiClient.getAuthRetrofitClient(this)

        apiService?.updateUserNotificationsSettings(
            UpdateUserNotificationsSettingsBody(
                valueOfNotificationsSettings
            )
        )?.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody?>,
                @NonNull response: Response<ResponseBody?>
            ) {

            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                @NonNull t: Throwable
            ) {
                // As in updatePermissions, only a transport failure ends the session.
                vktSession.logoutUser()
            }
        })
    }
}
