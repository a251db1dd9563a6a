package ru.dralelor.vkt4

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.dralelor.vkt4.data_classes.HistoryItem
import ru.dralelor.vkt4.network_utils.AuthGetRequest
import ru.dralelor.vkt4.rv_adapters.PaymentsHistoryAdapter
import ru.dralelor.vkt4.utils.isNetworkAvailable
import ru.dralelor.vkt4.utils.styleDialogButtonsBnBp

class History : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, AuthGetRequest.GetRequesterResponse {

    private lateinit var authDataRequester: AuthGetRequest
    private lateinit var vktSession : VktSessionManager
    private lateinit var user: HashMap<String, String>
    private lateinit var adapter: PaymentsHistoryAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var historyJsonArray: JSONArray
    var historyItems = ArrayList<HistoryItem>()
    var limit = 10
    var offset = 0
    var history_total_count = 0
    var userBalance : String? = null
    var exceptionErrorText = ""

    var dialogTheme: Int = 0

    override fun onBackPressed() {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.history_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_logout -> {
                // Завершаем активити и выкидываем пользователя
                finishAffinity()
                // Уничтожаем сессию
                vktSession.logoutUser()
                true
            }
            R.id.action_about_programm_info -> {
                val aboutAppIntent = Intent(this, AboutApp::class.java)
                startActivity(aboutAppIntent)
                true
            }
            R.id.action_about_programm -> {
                val agreementIntent = Intent(this, LicenseAgreement::class.java)
                startActivity(agreementIntent)
                true
            }
            R.id.action_contacts -> {
                val contactsIntent = Intent(this, Contacts::class.java)
                startActivity(contactsIntent)
                true
            }
            R.id.action_use_rules -> {
                val useRulesIntent = Intent(this, UseRules::class.java)
                startActivity(useRulesIntent)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Проверяем, в каком теме отображаем элементы
        dialogTheme = when {
            MyApplication.instance.isNightModeEnabled() -> {
                // Set global theme to night
                setTheme(R.style.ListActivityThemeDark)
                // Get dialog theme for dark
                R.style.AlertDialogDarkTheme
            }
            else -> {
                // Set global theme to day
                setTheme(R.style.ListActivityThemeLight)
                // Get dialog theme for light
                R.style.AlertDialogLightTheme
            }
        }

        setContentView(R.layout.activity_history)

        // SessionManager
        vktSession = VktSessionManager(applicationContext)
        // check vktSession status
        vktSession.checkLogin()
        user = vktSession.userDetails
        authDataRequester = AuthGetRequest(this, user)

        // Находим тулбар
        val toolbar: Toolbar = findViewById(R.id.historyToolbar)
        // Включаем его
        setSupportActionBar(toolbar)

        //////////////////////////// Кастомные настройки ///////////////////////////////
        // swipeRefresh
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener(this)

        // LayoutManager
        linearLayoutManager = LinearLayoutManager(this)

        // Находим наш RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        // Привязываем к нему LayoutManager
        recyclerView.layoutManager = linearLayoutManager

        ////////////////////////// FAB без всякого ScrollAway ////////////////////////////
        // Юзер
        // Получаем UserBalance из интента
        userBalance = intent.getStringExtra("userBalance")
        // Если оно пустое, то записываем 0
        if (userBalance == null) userBalance = "0"
        // Выводим вот это значение
        val moneyToolbar : TextView = findViewById(R.id.toolbarMoney)
        // Форматируем баланс юзера в правильный вид
        moneyToolbar.text = String.format("%.2f", userBalance!!.toFloat())

        // Нажатие на кнопку назад
        val historyBackbutton : ImageView = findViewById(R.id.historyBackbutton)
        historyBackbutton.setOnClickListener {
            finish()
        }

        ///////////////////////// Кнопки паджинга /////////////////////////////////////////
        val pagingLeft : Button = findViewById(R.id.pagingLeft)
        val pagingRight : Button = findViewById(R.id.pagingRight)

        pagingLeft.setOnClickListener {
            // Уменьшаем offset, но не ниже нуля
            offset -= 10
            if (offset < 0) offset = 0
            // Получаем историю по новому offset
            getHistory()
        }
        pagingRight.setOnClickListener {
            // Увеличиваем смещение
            offset += 10
            // Заново получаем историю
            getHistory()
        }

        // Выставляем отображение пейджинга, который потом заменится, но пока что лучше так, чем ничего
        val pagingNumber : TextView = findViewById(R.id.pagingNumber)
        // Initial label for offset 0; it is rewritten after each history response.
        pagingNumber.text = "$offset - ${offset + 10}"

        // Floating Action Button
        val withdrawMoneyFab : FloatingActionButton = findViewById(R.id.withdrawMoneyFab)
        // нажатие на него
        withdrawMoneyFab.setOnClickListener {
            // Переход на заказ нового вывода
            val withdrawNewIntent = Intent(this, WithdrawNew::class.java)
            // Передаем текущий баланс
            withdrawNewIntent.putExtra("userBalance", userBalance)
            // Переход и ожидание результата
            startActivityForResult(withdrawNewIntent, WITHDRAW_REQUEST_CODE)
        }
        ////////////////////////////// Первая загрузка /////////////////////////////
        getHistory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Обрабатываем результат любых ретюрнов
        when (requestCode) {
            WITHDRAW_REQUEST_CODE -> {
                // Если вывод был создан, вызываем обновление
                if (resultCode == RESULT_OK) {
                    offset = 0
                    getHistory()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun receivedResponse(data: String, method: String?) {
        // An empty body or this exact server text is treated as a failed request before any
        // method-specific handling. This runs on OkHttp's thread, so the dialog is built on the main one.
        if (data == "" || data == "Невмозожно установить соединение с базой данных, приносим свои извинения.") {
            runOnUiThread {
                JSONExceptionHandler(this, "empty_response", this.resources.getString(R.string.error), this.resources.getString(R.string.error_server_request),
                        this.resources.getString(R.string.error_ok))
            }
        } else {
            // Calls on cancel_withdraw request
            if (method == "cancel_withdraw") {
                getHistory()
            } else if (method == "history") {
                // Calls on history response
                runOnUiThread {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // парсим ответ от сервера на предмет информации по выплатам
                    parseHistoryResponse(data)
                }
            }
        }
    }
    override fun onRefresh() {
        getHistory()
    }

    private fun getHistory() {
        if (!isNetworkAvailable(this)) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            // Яваем красивый диалог
            NotClosingActivityExceptionHandler(this, "", this.resources.getString(R.string.error), this.resources.getString(R.string.error_not_connection),
                    this.resources.getString(R.string.error_ok))
        } else {
            // Если это не свайп рефреш, только тогда отображаем бегающий прогрессбар
            if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) runOnUiThread {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.historyPaging).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.NoHistoryLayout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).bringToFront()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            // Добавляем действие "История"
            val postData = mapOf("action" to "history", "offset" to offset.toString(), "limit" to limit.toString())
            // Получаем данные
            authDataRequester.getData(postData)
        }
    }

    private fun cancelWithdrawRequest(item: HistoryItem) {
        if (!isNetworkAvailable(this)) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            // Яваем красивый диалог
            NotClosingActivityExceptionHandler(this, "", this.resources.getString(R.string.error), this.resources.getString(R.string.error_not_connection),
                    this.resources.getString(R.string.error_ok))
        } else {
            runOnUiThread {
                // Hidden until the following history response sets it to VISIBLE again in
                // receivedResponse.
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            }
            // The id names the withdrawal the user chose
            val postData = mapOf("action" to "cancel_withdraw", "id" to item.id)
            authDataRequester.getData(postData)
        }
    }

    private fun cancelWithdrawDialog(item: HistoryItem) {
        // ContextThemeWrapper applies the day or night dialog theme chosen in onCreate.
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, dialogTheme))
        builder.setIcon(R.drawable.customdialog_error_icon)
        builder.setTitle(this.resources.getString(R.string.attention))
                .setMessage(this.resources.getString(R.string.history_sure_about_decline))
                .setCancelable(true)
                .setPositiveButton(this.resources.getString(R.string.history_cancel_withdraw)
                ) { dialog, id ->
                    dialog.cancel()
                    // Отменяем вывод
                    cancelWithdrawRequest(item)
                }
                .setNegativeButton(this.resources.getString(R.string.history_dont_cancel_withdraw)
                ) { dialog, id -> dialog.cancel() }
        // Create
        val alert = builder.create()
        // Show
        alert.show()
        // Styled after show(), because an AlertDialog's buttons exist only once it has been shown.
        styleDialogButtonsBnBp(alert, this)
    }

    /**
     * Parsing runs in two passes. An error reply is a JSON object, while a normal reply is an
     * array, so the object parse below throws on a normal reply and that exception is ignored.
     * Only an "Authorization failed" desc stops here; any other object reply falls through to the
     * array parse, fails there and shows the error dialog.
     */
    private fun parseHistoryResponse(data: String) {
        try {
            val jsonObject = JSONObject(data)
            // Если пришло сообщение об ошибке
            if (jsonObject.has("desc")) {
                // Обрабатываем ошибку
                if (jsonObject["desc"] == "Authorization failed") {
                    // Пересоздаем сессию с новым логином и паролем
                    vktSession.recreateSession(this)
                    // уходим
                    return
                }
            }
        } catch (ignored: JSONException) {
        }
        try {
            // Получаем массив
            historyJsonArray = JSONArray(data)
            // Очищаем список для актуальной информации
            historyItems.clear()
            // А также обновляем баланс (он идет первым объектом)
            val balanceObj = historyJsonArray.getJSONObject(0)
            userBalance = balanceObj.getString("balance")
            // И общий итем-каунт для расчета количества страниц
            history_total_count = balanceObj.getInt("all")
            // Выводим вот это значение
            val moneyToolbar = findViewById<TextView>(R.id.toolbarMoney)
            // Форматируем баланс юзера в правильный вид
            moneyToolbar.text = String.format("%.2f", userBalance!!.toFloat())
            // Если пусто и делать нечего, выводим это
            if (historyJsonArray.length() == 1) {
                findViewById<RelativeLayout>(R.id.NoHistoryLayout).visibility = View.VISIBLE
                return
            } else {
                // Иначе выводим историю!
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.historyPaging).visibility = View.VISIBLE
                // Настраиваем паджерные кнопки
                // Если оффсет в нуле, то левая крутилка недоступна
                if (offset == 0) {
                    findViewById<Button>(R.id.pagingLeft).isClickable = false
                    findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#6c6c70"))
                } else {
                    // В противном случае можно покликать
                    findViewById<Button>(R.id.pagingLeft).isClickable = true
                    findViewById<Button>(R.id.pagingLeft).setTextColor(Color.parseColor("#4d8ff9"))
                }
                // Если сумма offset и 10 блоков больше или равно количеству, значит на следующей или какой-то другой страниц
                // ничего нет и не может быть, значит правую кнопку недоступной
                if (offset + 10 >= history_total_count) {
                    findViewById<Button>(R.id.pagingRight).isClickable = false
                    findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#6c6c70"))
                }
                // В противном случае правые кнопки тоже становятся доступными
                if (offset + 10 < history_total_count) {
                    findViewById<Button>(R.id.pagingRight).isClickable = true
                    findViewById<Button>(R.id.pagingRight).setTextColor(Color.parseColor("#4d8ff9"))
                }
                // Также обновить надпись пейджинга сверху
                findViewById<TextView>(R.id.pagingNumber).text = "$offset - ${offset + 10}"
                // Every field is read with getString, so a single item missing any key throws
                // JSONException and the whole page falls to the error dialog below.
                for (i in 1 until historyJsonArray.length()) {
                    val jsonObject = historyJsonArray.getJSONObject(i)
                    // Итем
                    val historyId = jsonObject.getString("id")
                    val historyType = jsonObject.getString("type")
                    val historySum = jsonObject.getString("sum")
                    val historyMethod = jsonObject.getString("method")
                    val historyExtra = jsonObject.getString("extra")
                    val historyDate = jsonObject.getString("date")
                    val historyStatus = jsonObject.getString("status")
                    val historyStatusId = jsonObject.getString("status_id")
                    val historyMethodName = jsonObject.getString("method_name")
                    // В список идет выплата
                    historyItems.add(HistoryItem(historyId, historyType, historySum, historyMethod, historyExtra,
                            historyDate, historyStatus, historyStatusId, historyMethodName))
                }

                // Собственно, адаптер на основе сформированного массива элементов
                adapter = PaymentsHistoryAdapter(historyItems)
                // Нажатие на итем
                adapter.setOnItemClickListener { item -> cancelWithdrawDialog(item) }

                // The adapter is attached to the RecyclerView here, after the list has been built;
                // the divider only on the first load, so reloads don't stack them.
                runOnUiThread {
                    // Убираем прогрессбар
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Находим RecyclerView
                    val recyclerViewContext = findViewById<RecyclerView>(R.id.recyclerView).context
                    // Добавляем разделитель между вертикальными item`ами
                    val dividerItemDecoration = DividerItemDecoration(recyclerViewContext,
                            linearLayoutManager.orientation)
                    if (findViewById<RecyclerView>(R.id.recyclerView).itemDecorationCount == 0)
                        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
                    // Выводим то, что получилось сформировать в адаптер
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                }
                findViewById<LinearLayout>(R.id.historyPaging).visibility = View.VISIBLE
                // Posted so that the scroll runs after the new content has been laid out;
                // otherwise the view could stay at the old position.
                findViewById<NestedScrollView>(R.id.scrollView).post {
                    findViewById<NestedScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
                }
            }
        } catch (e: JSONException) {
            // Если что-то пошло не так, или все прошлые проверки не подошли, то обрабатываем ошибку
            // error parsing data
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            val errorText = writer.toString()
            // Собственно, вывод самого эксепшна и более подробное описание ошибки
            JSONExceptionHandler(this, errorText, this.resources.getString(R.string.error), this.resources.getString(R.string.error_server_request),
                    this.resources.getString(R.string.error_ok))
        }
    }

    companion object {
        /**
         * Identifies the WithdrawNew result in onActivityResult; other request codes go to super.
         */
        private const val WITHDRAW_REQUEST_CODE = 2
    }
}
