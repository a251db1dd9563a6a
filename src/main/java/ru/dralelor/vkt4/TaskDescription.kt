/*
 * Shows one task taken from the UserFullState parcel in the launching intent, chosen by its
 * "taskId" extra, and lets the user open its link, start performing it, complain about it or hide
 * it. onCreate does all setup: it picks the theme, fills the views, rewrites taskUrl by host,
 * wtype and type, and wires the listeners, which later read taskData, taskUrl and userFullState.
 * The perform button checks for a linked account of the task's wtype: with one it opens
 * TaskPerforming, and without one it shows the ProfileIntentHandler dialog. The complain and hide
 * buttons set flags and start background POST tasks. Only VktHideTaskRequest reacts to its reply:
 * it marks the task INVALID in the shared userFullState and picks confirmation dialogs from those
 * flags.
 */
package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

import ru.dralelor.vkt4.data_classes.list_data_classes.ListTask
import ru.dralelor.vkt4.data_classes.list_data_classes.ListTaskPerformStatus
import ru.dralelor.vkt4.data_classes.list_data_classes.UserFullState
import ru.dralelor.vkt4.utils.setGone
import ru.dralelor.vkt4.utils.setVisible

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Activity for a single task. Fields are filled in onCreate and read later by click listeners and
 * by the inner request tasks on the main thread.
 */
class TaskDescription : AppCompatActivity() {

    /**
     * Read from the "taskId" extra, which defaults to 0 when absent. It selects taskData and is
     * sent as tid in every POST body.
     */
    var intentTaskId = 0
    /**
     * Set only in ProfileIntentHandler's init before the dialog is shown, so startProfileIntent
     * can dismiss it. The complain listener uses its own local alert instead.
     */
    lateinit var alert: AlertDialog
    private lateinit var vktSession: VktSessionManager // Сессия пользователя
    private lateinit var userFullState: UserFullState
    /**
     * Session details. Both request tasks send its PHPSESSID entry as a cookie; if the key is
     * absent, string concatenation puts the text null there.
     */
    private lateinit var user: HashMap<String, String>
    /**
     * The element of userFullState.tasksData.tasks whose id equals intentTaskId.
     */
    private lateinit var taskData: ListTask
    var isComplainButtonClicked = false
    var isHideButtonClicked = false
    /**
     * Dialog style chosen with the activity theme. Every AlertDialog here is built on a
     * ContextThemeWrapper of the activity with this style.
     */
    var dialogTheme = 0
    /**
     * Starts as taskData.url and may be rewritten by the ok.ru, vk.com, 1102 and 1701/1702
     * branches in that order. The link click reads whatever value is left last.
     */
    private lateinit var taskUrl: String
    /**
     * Holds the URL-decoded task URL, but only for the ok.ru and vk.com branches; otherwise it
     * stays null.
     */
    var decodedUrl: String? = null


    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.task_description_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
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
            R.id.action_about_programm_info -> {
                startActivity(Intent(this, AboutApp::class.java))
                true
            }
            // finishAffinity runs first, so this activity and those below it with the same
            // affinity are already finishing when logoutUser runs.
            R.id.action_logout -> {
                finishAffinity()
                vktSession.logoutUser()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // the chosen theme.
        if (MyApplication.instance.isNightModeEnabled){
            setTheme(R.style.ListActivityThemeDark)
            dialogTheme = R.style.AlertDialogDarkTheme
        } else{
            setTheme(R.style.ListActivityThemeLight)
            dialogTheme = R.style.AlertDialogLightTheme
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_task_description)
        setSupportActionBar(findViewById<Toolbar>(R.id.task_description_toolbar))
        /**
         * Объект сессии
         */
        // Session class instance
        vktSession = VktSessionManager(applicationContext)

        // Проверка залогинен ли пользователь
        vktSession.checkLogin()

        // получим информацию о сессии
        // get user data from session
        user = vktSession.userDetails
        val i = this.intent

        // надо каким-то образом получить задание по taskId которое нам дали от списка заданий
        userFullState = i.getParcelableExtra<UserFullState>("userFullState") ?: return
        intentTaskId = i.getIntExtra("taskId", 0)

        // first throws NoSuchElementException when no task in the list has this id, for example
        // when the extra is missing and no task has id 0.
        taskData = userFullState.tasksData.tasks.first { it.id == intentTaskId }


        // установим цвет для бегущей иконки (Progbar)
        val progress = findViewById<ProgressBar>(R.id.littleProgressBar)
        // MULTIPLY tints the indeterminate spinner drawable with the given color.
        progress.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.vkt_progressbar_circle_color
            ), PorterDuff.Mode.MULTIPLY
        )


        // заполним пока что массив по коду task-нулю
        val tasksComplains = arrayOf<CharSequence>(
            getString(R.string.task_description_task_complain_not_checking),
            getString(R.string.task_description_task_complain_porno_content),
            getString(R.string.task_description_task_complain_scammers),
            getString(R.string.task_description_task_complain_other)
        )

        // Назад
        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        // uiView - это передаем TaskID
        val performeTaskButton =
            findViewById<LinearLayout>(R.id.performeTaskButton)
        // The account check runs on each tap, against the userFullState held by this activity.
        performeTaskButton.setOnClickListener {
            // узнаем, есть ли аккаунт, который подходит по условиям
            val acc = userFullState.socNetworksData.socNetworks.find {
                    // find returns the first linked account with the task's wtype, or null when
                    // there is none.
                    s -> s.wtype == taskData.wtype
            }

            // надо проверить на присутствие подходящего аккаунта и что перенаправить дальше
            if (acc == null) {
                // есть ли такой аккаунт в списке аккаунтов? если нет, то вывести ошибку
                ProfileIntentHandler(taskData.wtype)
            } else {
                // The same userFullState object is passed on, so TaskPerforming gets this
                // activity's copy, including any INVALID marks.
                val intent = Intent(this@TaskDescription, TaskPerforming::class.java)
                // передаем id задания
                intent.putExtra("taskId", intentTaskId)
                // передаем дальше информацию про юзера
                intent.putExtra("userFullState", userFullState)
                startActivity(intent)
            }
        }
        // Жалоба на несоответствие задания
        val complainButton = findViewById<Button>(R.id.complainTaskButton)
        complainButton.setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this@TaskDescription, dialogTheme))
            // Index 0 starts checked and there is no item listener, so the choice is read only
            // when the positive button is pressed.
            alertDialogBuilder.setSingleChoiceItems(
                tasksComplains,
                0,
                null
            ).setPositiveButton(getString(R.string.task_description_complain)) { dialog, _ -> // получили индекс из списка
                // These flags pick which confirmation the hide_task response shows; this one is set
                // only once the complaint is sent. They are never reset, so after both buttons have
                // been used, both dialogs appear.
                isComplainButtonClicked = true
                dialog.dismiss()
                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                // The reason code is the 1-based position in tasksComplains. For example, the
                // third item (scammers) gives "3" and the last item gives "4".
                val complain_reason = (selectedPosition + 1).toString() // берем значение жалобы по id
                val parametersData =
                    "action=invalid_task&tid=$intentTaskId&complain_reason=$complain_reason"
                val hideParametersData = "action=hide_task&tid=$intentTaskId"
                // Plain execute runs AsyncTasks one at a time on the default serial executor, so
                // this complaint request finishes before the hide request below starts. Only the
                // hide request's callback shows a result.
                VktInvalidTaskRequest().execute("https://tasks-service.example/api/all.php", parametersData)
                VktHideTaskRequest().execute("https://tasks-service.example/api/all.php", hideParametersData)
            }
            // This local val shadows the alert field, which is left untouched here.
            val alert = alertDialogBuilder.create()
            alert.show()

            // getButton returns a button only after show(), which is why the color is set after
            // alert.show().
            val dialogButtonOK = alert.getButton(AlertDialog.BUTTON_POSITIVE)
            val colorResId = if (MyApplication.instance.isNightModeEnabled){
                R.color.vkt_dialog_buttons_colors_dark
            }else
            {
                R.color.vkt_dialog_buttons_colors_light
            }

            dialogButtonOK.setTextColor(ContextCompat.getColor(this, colorResId))
        }

        // - что-то не нравится
        // скрыть задание
        val hideButton = findViewById<Button>(R.id.hideTaskButton)
        hideButton.setOnClickListener {
            // This flag makes the hide request's success callback show the hide confirmation. The
            // flag stays set for the life of the activity.
            isHideButtonClicked = true
            val parametersData = "action=hide_task&tid=$intentTaskId"
            // в фоновом режиме отправляем запрос на скрытие задания
            VktHideTaskRequest().execute("https://tasks-service.example/api/all.php", parametersData)
        }


        // найдем и вставим значения

        // тип задания
        val typeName = findViewById<TextView>(R.id.typeNameView)
        typeName.text = taskData.typeNameFirst
        // цена задания
        val taskPrice = findViewById<TextView>(R.id.taskPriceView)
        taskPrice.text = taskData.price
        // жирный шрифт у типа задания
        findViewById<TextView>(R.id.typeNameView).setTypeface(null, Typeface.BOLD)
        // Rewrites below change taskUrl only; the views above keep the task's own type names and
        // price.
        taskUrl = taskData.url

        // OK RU ...
        // если понял, что на ok ru, то то, что подходит под st.link, переассигнуем в url
        if (taskUrl.startsWith("ok.ru")) {
            if (taskData.wtype == 1) {
                try {
                    decodedUrl = URLDecoder.decode(taskUrl, "UTF-8")
                    taskUrl = Uri.parse(decodedUrl).getQueryParameter("st.link") ?: "google.com"
                } catch (e: UnsupportedEncodingException) {
                    // Every Java platform must support UTF-8, so this branch only turns a checked
                    // exception into an error.
                    throw AssertionError("UTF-8 is unknown")
                }
            }
        }
        // SUPER VK.COM...
        // если понял, что на vk.com то, что подходит под "to=" переассигнуем url
        if (taskUrl.startsWith("vk.com")) {
            if (taskData.wtype == 5) {
                // нужно то, что после "to="
                // раскодируем
                try {
                    decodedUrl = URLDecoder.decode(taskUrl, "UTF-8")
                    // заполним массив
                    val patternString = "to=(.*)"
                    val pattern = Pattern.compile(patternString)
                    val matcher = pattern.matcher(decodedUrl!!)
                    val foundUrls = ArrayList<String?>()
                    while (matcher.find()) {
                        val textInBrackets = matcher.group(1)
                        foundUrls.add(textInBrackets)
                    }
                    // Throws IndexOutOfBoundsException when the decoded URL contains no "to=".
                    // This exception is not caught here.
                    taskUrl = foundUrls[0]!!
                } catch (e: UnsupportedEncodingException) {
                    throw AssertionError("UTF-8 is unknown")
                }
            }
        }


        // label
        val typeNameLink = findViewById<TextView>(R.id.typeNameLinkView)
        typeNameLink.text = taskData.typeNameLast
        // жирный шрифт
        findViewById<TextView>(R.id.typeNameLinkView).setTypeface(null, Typeface.BOLD)

        // ANDROID TASK
        // app_image подгружаем в картинку, из app_name делаем html ссылку на поиск в Google Play
        if (taskData.type == 39) {

            if ( taskData.startState != ""){
                try {
                    val appInfoJson = JSONObject (taskData.startState)
                    val appName = appInfoJson.getString( "app_name" )
                    val appImage = appInfoJson.getString("app_image")
                    
                    
                    // The image loads on a background thread, and the view is updated in
                    // onPostExecute.
                    DownloadImageTask( findViewById(R.id.appImageView) ).execute(appImage) // дополнительно при возможности подгрузим картинку...
                    
                    
                    // The app name is percent-encoded for the query and HTML-escaped for both the
                    // attribute and the text. For example, "A&B" becomes q=A%26B with link text
                    // "A&amp;B".
                    val appLink = "<a href='https://play.google.com/store/search?q="+Html.escapeHtml(Uri.encode(appName))+"'>"+Html.escapeHtml(appName)+"</a>"
                    findViewById<TextView>(R.id.taskUrlView).text = Html.fromHtml(appLink)
                    
                    val appSearchInfoView = findViewById<View>(R.id.appSearchInfoView)
                    appSearchInfoView.setVisible()
                }
                catch ( ignored: JSONException) {
                }
            }
        }

        if (taskData.type == 1102){ // TikTok
            if ( taskData.startState != ""){
                try {
                    val startStateJson = JSONObject (taskData.startState)
                    taskUrl = startStateJson.getString( "tiktok_link" )
                }
                catch ( ignored: JSONException) {
                }
            }
        }

        // Both types take deeplink_url from startState. The click handler then unescapes it for
        // 1701 and uses it unchanged for 1702.
        if (taskData.type == 1701 || taskData.type == 1702){ // ссылка берется из deeplink_url
            if ( taskData.startState != ""){
                try {
                    val startStateJson = JSONObject (taskData.startState)
                    taskUrl = startStateJson.getString( "deeplink_url" )
                }
                catch ( ignored: JSONException) {
                }
            }
        }

        // скрываем ссылку на задание у vk (не нужно)
        if (taskData.wtype == 5) {
            val taskUrlView = findViewById<TextView>(R.id.taskUrlView)
            taskUrlView.setGone()
        }


        // переход по ссылке задания
        val taskUrlView = findViewById<TextView>(R.id.taskUrlView)
        taskUrlView.setOnClickListener {

            // для 1701 убираем экранирование слешей, для 1702 ссылка как есть, иначе добавляем протокол
            val urlAddr: String = when(taskData.type) {
                1701 -> taskUrl.replace("\\/","/")
                1702 -> taskUrl
                else -> "https://$taskUrl"
            }

            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlAddr))

            // Проверка - есть ли внешнее приложение на устройстве, которое обрабатывает web.
            if ( webIntent.resolveActivity( packageManager ) != null) {
                startActivity(webIntent)
            }else{
                Toast.makeText(this, resources.getString(R.string.task_description_can_not_find_external_app), Toast.LENGTH_LONG).show()
            }
        }

        val taskWtypeIcon: ImageView = findViewById(R.id.taskWtypeIcon)
        // For example, wtype 7 looks up the drawable socnetwork_7_icon. getImageId returns 0 when
        // no drawable has that name.
        taskWtypeIcon.setImageResource(getImageId(this, "socnetwork_" + taskData.wtype + "_icon"))

        // подсказки для отдельных типов заданий
        if (taskData.type == 4) {
            val taskDescriptionTipsLayout =
                findViewById<LinearLayout>(R.id.taskDescriptionTipsLayout)
            taskDescriptionTipsLayout.setVisible()
            val taskDescriptionTipsTextView = findViewById<TextView>(R.id.taskDescriptionTipsTextView)
            taskDescriptionTipsTextView.text =
                getText(R.string.task_description_tips_4)
        }
        if (taskData.type == 24) {
            val taskDescriptionTipsLayout =
                findViewById<LinearLayout>(R.id.taskDescriptionTipsLayout)
            taskDescriptionTipsLayout.setVisible()
            val taskDescriptionTipsTextView = findViewById<TextView>(R.id.taskDescriptionTipsTextView)
            taskDescriptionTipsTextView.text =
                getText(R.string.task_description_tips_24)
        }
        if (taskData.type == 25) {
            val taskDescriptionTipsLayout =
                findViewById<LinearLayout>(R.id.taskDescriptionTipsLayout)
            taskDescriptionTipsLayout.setVisible()
            val taskDescriptionTipsTextView = findViewById<TextView>(R.id.taskDescriptionTipsTextView)
            taskDescriptionTipsTextView.text =
                getText(R.string.task_description_tips_25)
        }
        // android task
        if (taskData.type == 39) {
            val taskDescriptionTipsLayout =
                findViewById<LinearLayout>(R.id.taskDescriptionTipsLayout)
            taskDescriptionTipsLayout.setVisible()
            val taskDescriptionTipsTextView = findViewById<TextView>(R.id.taskDescriptionTipsTextView)
            taskDescriptionTipsTextView.text =
                getText(R.string.task_description_tips_39)
        }

        // Проверка в SharedPreferences, нужно ли показать tips
        val sharedPrefs = getSharedPreferences("tipsSharedPref", MODE_PRIVATE)
        // The tour runs only when "showTips" is stored as true; a missing key counts as false.
        if (!sharedPrefs.getBoolean("showTips", false)) {

        } else {
            // добавим обзорчик

            if (isFinishing()) {
                return
            }

            val config = ShowcaseConfig()

            // The tour shows three items in order: hide button, complain button, perform button.
            // The first waits 1000 ms, each later one waits 300 ms, and tapping dismisses each
            // step.
            val sequence: MaterialShowcaseSequence = MaterialShowcaseSequence(this, "TaskDescription")

            sequence.setConfig(config)

            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById<Button>(R.id.hideTaskButton))
                    .setDismissText(resources.getString(R.string.list_ok))
                    .setContentText(resources.getString(R.string.task_description_first_tip))
                    .withRectangleShape()
                    .setDismissOnTouch(true)
                    .setShapePadding(10)
                    .setDelay(1000)
                    .build()
            )

            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById<Button>(R.id.complainTaskButton))
                    .setDismissText(resources.getString(R.string.list_ok))
                    .setContentText(resources.getString(R.string.task_description_second_tip))
                    .setDismissOnTouch(true)
                    .withRectangleShape()
                    .setShapePadding(10)
                    .setDelay(300)
                    .build()
            )

            sequence.addSequenceItem(
                MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById<LinearLayout>(R.id.performeTaskButton))
                    .setDismissText(resources.getString(R.string.list_ok))
                    .setContentText(resources.getString(R.string.task_description_third_tip))
                    .withRectangleShape()
                    .setDismissOnTouch(true)
                    .setShapePadding(15)
                    .setDelay(300)
                    .build()
            )

            sequence.start()

        }

    }

        /*
    Получение id картинки по имени, чтобы не переделывать ImageView для каждой иконки
     */
    private fun getImageId(context: Context, imageName: String): Int {
        // A name with a "drawable/" prefix and a null type finds a drawable in this app's package;
        // 0 means none was found.
        return context.resources.getIdentifier("drawable/$imageName", null, context.packageName)
    }

    /*
    Переходник
     */
    inner class ProfileIntentHandler // при взаимодействии с диалоговым окном переходим к добавлению аккаунта
        (var tType: Int) {
        /*
        tType - передали тип, потому что если тип == 0 то тогда нужно перейти на другое активити, а иначе на профиль
         */
        private fun startProfileIntent() {
            // Profile gets the wtype as a string extra; for example, wtype 5 is sent as "5".
            val intent: Intent = if (tType == 0) {
                Intent(this@TaskDescription, ProfileList::class.java)
            } else { // соцсеть
                val wtypePass = Intent(this@TaskDescription, Profile::class.java)
                wtypePass.putExtra("wtype", tType.toString())
                wtypePass
            }
            // CLEAR_TOP brings back an existing instance of the target activity and finishes the
            // activities above it. This activity finishes before the new one starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            alert.dismiss()
            finish()
            startActivity(intent)
        }
        init {
            val alertMessage: CharSequence
            alertMessage = if (tType == 0) {
                resources.getString(R.string.list_all_accounts_not_attached)
            } else {
                resources.getString(R.string.list_one_account_not_attached) +
                        resources.getString(R.string.list_you_can_do_it_in_profile)
            }
            // The message is either the "all accounts" text or the one-account text joined with
            // the profile hint. The clickable span is placed on the first occurrence of the
            // list_profile string inside it.
            val ss: SpannableString = SpannableString(alertMessage)
            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(textView: View) {
                    startProfileIntent()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the clickable text without an underline while still using the link
                    // color from super.
                    ds.isUnderlineText = false
                }
            }
            val profileString = resources.getString(R.string.list_profile)
            val start = alertMessage.indexOf(profileString)
            // The span covers a fixed seven characters from that start index.
            ss.setSpan(clickableSpan, start, start + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(this@TaskDescription, dialogTheme))

            alertDialogBuilder.setTitle(resources.getString(R.string.list_attention))
                .setMessage(ss)
                .setCancelable(true)
                .setPositiveButton(resources.getString(R.string.list_ok)) { dialog, _ -> dialog.cancel() }
            // Stored in the field so that startProfileIntent, called from the span, can dismiss
            // this dialog.
            alert = alertDialogBuilder.create()
            alert.show()
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this@TaskDescription, (if (MyApplication.instance.isNightModeEnabled) {
                R.color.vkt_dialog_buttons_colors_dark
            } else {
                R.color.vkt_dialog_buttons_colors_light
            })))
            // Without LinkMovementMethod the ClickableSpan gets no taps. The message TextView can
            // only be found once the dialog is shown.
            alert.findViewById<TextView>(android.R.id.message).movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Loads a bitmap from the first URL argument on a background thread. Any exception is printed
     * and gives null, and setImageBitmap(null) then leaves the ImageView without an image.
     */
    private class DownloadImageTask(var bmImage: ImageView) : AsyncTask<String, Void, Bitmap?>() {
        protected override fun doInBackground(vararg urls: String): Bitmap? {
            val urldisplay = urls[0]
            var icon: Bitmap? = null
            try {
                val inputStream = URL(urldisplay).openStream()
                icon = BitmapFactory.decodeStream(inputStream)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return icon
        }

        override fun onPostExecute(result: Bitmap?) {
            bmImage.setImageBitmap(result)
        }

    }

    /**
     * Sends params[1] as a form-encoded POST body to params[0] with the session cookie. On the
     * main thread it then turns the outcome into an error dialog or, on code "200", marks the task
     * INVALID.
     */
    private inner class VktHideTaskRequest : AsyncTask<String?, Void?, String?>() {
        /**
         * Set on the background thread and read in onPostExecute, because only the main thread may
         * show dialogs.
         */
        var exceptionToBeThrown: Exception? = null // Initially, no exception
        override fun doInBackground(vararg params: String?): String? {
            var con: HttpURLConnection? = null
            var readIn: String? = null
            try {
                val url = URL(params[0])
                val parameters = params[1]
                con = url.openConnection() as HttpURLConnection
                val postData = parameters?.toByteArray(StandardCharsets.UTF_8)
                // Content-Length counts UTF-8 bytes, not characters. For example,
                // "action=hide_task&tid=5" is 22 bytes.
                val postDataLength = postData?.size ?: 0
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.setRequestProperty("charset", "utf-8")
                con.setRequestProperty("OS-HEADER", "android")
                con.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                con.setRequestProperty("Content-Length", Integer.toString(postDataLength))
                con.useCaches = false
                con.doOutput = true
                // Getting the output stream already opens the connection, so the later connect()
                // call has no further effect.
                DataOutputStream(con.outputStream).use { wr ->
                    wr.write(postData)
                }
                con.connect()
                // 404 and 500 are turned into MyNewException. Other error codes make
                // getInputStream throw an IOException, which the same catch block handles.
                when (con.responseCode) {
                    HttpURLConnection.HTTP_NOT_FOUND -> throw MyNewException()
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> throw MyNewException()
                }
                // читаем пришедшие данные
                val inputStream = con.inputStream ?: throw MyNewException()
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { bf ->
                    readIn = bf.readText()
                }
            } catch (e: Exception) {
                exceptionToBeThrown = e
            } finally {
                if (con != null) {
                    con.disconnect()
                }
            }
            // Null when any exception was caught; otherwise the whole response body as text.
            return readIn
        }

        override fun onPostExecute(apiResponse: String?) {
            super.onPostExecute(apiResponse)
            // Если ошибка
            if (exceptionToBeThrown != null) {

                // скроем прогрессбар
                val progressBar =
                    findViewById<ProgressBar>(R.id.littleProgressBar)
                // Only the error path hides the small progress bar.
                progressBar.setGone()

                // Сообщение об ошибке
                JSONExceptionHandler(
                    this@TaskDescription, "500",
                    resources.getString(R.string.error),
                    resources.getString(R.string.error_server_request),
                    resources.getString(R.string.error_ok)
                )
            } else { // ошибок с подключением на сервер не было
                // An empty body counts as an error even when the connection succeeded.
                if (apiResponse == "") {
                    JSONExceptionHandler(
                        this@TaskDescription, "empty_response",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok)
                    )
                    return
                }
                // получили в ответ что база данных не доступна.
                if (apiResponse == ("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                    JSONExceptionHandler(
                        this@TaskDescription, "db_bad",
                        resources.getString(R.string.error),
                        resources.getString(R.string.error_server_request),
                        resources.getString(R.string.error_ok)
                    )
                    return
                }
                try {
                    // The response body must be a JSON object with a "code" field. Text that is
                    // not JSON goes to the catch below.
                    val obj = JSONObject(apiResponse.orEmpty())
                    // getString also turns a numeric code into text, so both 200 and "200" pass
                    // the check below.
                    val code = obj.getString("code")
                    // 200 ответ ok
                    if (code == "200") {

                        // найдем данное задание в массиве и пометим его как недействительное
                        val hiddenTask = userFullState.tasksData.tasks.first() {it.id == taskData.id}

                        // Changes the status in place on the userFullState object that is then
                        // handed to ListDialogIntent.
                        hiddenTask.performStatus = ListTaskPerformStatus.INVALID

                        // Skips the confirmation dialogs when the activity is already finishing.
                        if (isFinishing) {
                            return
                        }


                        if (isComplainButtonClicked) {
                            ListDialogIntent(
                                this@TaskDescription,
                                resources.getString(R.string.task_description_done),
                                resources.getString(R.string.task_description_complain_sent),
                                resources.getString(R.string.task_description_ok),
                                userFullState, 0
                            )
                        }
                        if (isHideButtonClicked) {
                            ListDialogIntent(
                                this@TaskDescription,
                                resources.getString(R.string.task_description_done),
                                resources.getString(R.string.task_description_hide_sent),
                                resources.getString(R.string.task_description_ok),
                                userFullState, 0
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // JSON errors are only printed, so no dialog appears in that case.
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds and sends its POST the same way as VktHideTaskRequest. It does not override
     * onPostExecute, so its response text and any stored exception are not used by this activity.
     */
    private inner class VktInvalidTaskRequest : AsyncTask<String?, Void?, String?>() {
        var exceptionToBeThrown: Exception? = null // Initially, no exception
        override fun doInBackground(vararg params: String?): String? {
            var con: HttpURLConnection? = null
            var readIn: String? = null
            try {
                val url = URL(params[0])
                val parameters = params[1]
                con = url.openConnection() as HttpURLConnection
                val postData = parameters?.toByteArray(StandardCharsets.UTF_8)
                val postDataLength = postData?.size ?: 0
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.setRequestProperty("charset", "utf-8")
                con.setRequestProperty("OS-HEADER", "android")
                con.setRequestProperty("Cookie", "PHPSESSID=" + user["PHPSESSID"] + "; a=1")
                con.setRequestProperty("Content-Length", Integer.toString(postDataLength))
                con.useCaches = false
                con.doOutput = true
                DataOutputStream(con.outputStream).use { wr ->
                    wr.write(postData)
                }
                con.connect()
                when (con.responseCode) {
                    HttpURLConnection.HTTP_NOT_FOUND -> throw MyNewException()
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> throw MyNewException()
                }
                // читаем пришедшие данные
                val inputStream = con.inputStream ?: throw MyNewException()
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { bf ->
                    readIn = bf.readText()
                }
            } catch (e: Exception) {
                exceptionToBeThrown = e
            } finally {
                if (con != null) {
                    con.disconnect()
                }
            }
            return readIn
        }
    }
}
