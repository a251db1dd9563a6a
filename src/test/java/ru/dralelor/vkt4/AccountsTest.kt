/*
 * Robolectric tests that drive sign-in, registration, password restore and sign-out through the
 * real screens against the shared stub server state. Each test seeds stub.state, types into and
 * clicks views, then follows the intents the app starts through nextScreen and open. It checks
 * both what the user sees (error texts, dialog messages) and what the stub recorded: users,
 * sessions, tokens and social logins. The social-login flow is played by hand in uloginCallback
 * because the WebView loads no pages here.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionUnit
import ru.dralelor.vkt4.data_classes.list_data_classes.PermissionsData
import ru.dralelor.vkt4.network_utils.ApiClient
import java.util.concurrent.CopyOnWriteArrayList

class AccountsTest : AppTest() {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric holds at
     * that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Tests type and click only after the main progress bar is gone, which these tests treat
        // as the end of the version check.
        waitFor("version check") { login.findViewById<View>(R.id.mainProgressBar).visibility == View.GONE }
        return login
    }

    /** The next screen the app starts, from an activity or the application. */
    private fun nextScreen(): Intent {
        var next: Intent? = null
        // Reading nextStartedActivity removes that intent from the shadow's queue, so successive
        // calls return successive screens: after sign-in, the first call yields MenuActivity and
        // the second the screen the menu opens.
        waitFor("next screen") { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    private fun <T : Activity> open(intent: Intent, screen: Class<T>): T {
        // Fails with a readable class-name mismatch before building the wrong screen; component!!
        // throws if the intent names no component.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun LoginActivity.signInWith(email: String, password: String) {
        type(R.id.loginEmail, email)
        type(R.id.loginPassword, password)
        click(R.id.loginButton)
    }

    /**
     * The same password goes into both fields, so confirmation always matches through this helper.
     */
    private fun Registration.register(email: String, password: String) {
        type(R.id.regEmailSource, email)
        type(R.id.regPasswordSource, password)
        type(R.id.regConfirmPasswordSource, password)
        click(R.id.regButton)
    }

    /**
     * The host's part of the ulogin page (Robolectric's WebView loads nothing): the page goes to its callback
     * URL and finishes, then the app's javascript: URL runs in it and hands its HTML to the HTMLOUT bridge.
     */
    private fun LoginActivity.uloginCallback(url: String, token: String) {
        val web = findViewById<WebView>(R.id.mWebview)
        val page = shadowOf(web)
        @Suppress("DEPRECATION")
        if (!page.webViewClient.shouldOverrideUrlLoading(web, url)) web.loadUrl(url)
        page.webViewClient.onPageFinished(web, url)
        // Proves that onPageFinished made the app run its javascript: URL that passes the page
        // HTML to HTMLOUT.
        assertTrue(page.lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))
        // Set by reflection so the WebView reports the callback URL as its original URL while the
        // bridge runs.
        ReflectionHelpers.setField(page, "originalUrl", url)
        val bridge = page.getJavascriptInterface("HTMLOUT")
        // The bridge method is found by name and made accessible, then given a page whose script
        // carries the token.
        bridge.javaClass.getMethod("processHTML", String::class.java).apply { isAccessible = true }
            .invoke(bridge, "<html><body><script>var token = '$token';</script></body></html>")
    }

    /**
     * Reads the stored details afresh on each call; tests look up PHPSESSID and NEW_API_TOKEN in
     * it.
     */
    private fun saved() = VktSessionManager(app).userDetails

    @Test
    fun registerWithReferrerSignsInTheNewUser() {
        val referrer = stub.state.addUser("olga@example.com", "secret1", "0")
        val login = launch()
        login.click(R.id.registrationButton)
        val reg = open(nextScreen(), Registration::class.java)
        reg.click(R.id.agentTrue)
        reg.click(R.id.openReflinkBlock)
        // The referral link carries the referrer's id, which the stub later records as
        // user.referrerId.
        reg.type(R.id.registrationReflinkEdittext, "https://service.example/?ref=${referrer.id}")
        reg.click(R.id.rulesChecked)
        // The password holds & and +, characters with special meaning in URL-encoded form data;
        // the next assertion shows it reached the stub unchanged.
        reg.register("ivan@example.com", "tiger&7+")
        assertEquals(MenuActivity::class.java.name, nextScreen().component!!.className)
        val user = stub.state.userByEmail("ivan@example.com")
        assertEquals("tiger&7+", user.password)
        // "1" follows from the agentTrue click.
        assertEquals("1", user.agent)
        assertEquals(referrer.id, user.referrerId)
        // The API token saved on the device maps, in the stub, to the id of the newly registered
        // user.
        assertEquals(user.id, stub.state.tokens[saved()["NEW_API_TOKEN"]])
    }

    @Test
    fun registrationRefusalsShowTheServersTextOrTheAppsOwn() {
        stub.state.addUser("olga@example.com", "secret1", "0")
        // Opened directly with a session from the stub, skipping the login screen.
        val reg = open(Intent(app, Registration::class.java).putExtra("PHPsession", stub.state.newSession()), Registration::class.java)
        reg.click(R.id.rulesChecked)
        reg.register("olga@example.com", "secret1")
        // A taken e-mail shows the server's text as sent, while the malformed address below shows
        // the app's own resource string.
        waitFor("taken e-mail") { reg.text(R.id.regErrorText) == "Пользователь с таким e-mail уже зарегистрирован" }
        reg.register("olga.example.com", "secret1")
        waitFor("bad e-mail") { reg.text(R.id.regErrorText) == reg.getString(R.string.registration_email_doesnt_exist) }
        // Neither refused attempt added a user.
        assertEquals(1, stub.state.users.size)
    }

    @Test
    fun signInSavesSessionAndMenuOpensThePerformersTasks() {
        val user = stub.state.addUser("anna@example.com", "secret1", "0")
        launch().signInWith("anna@example.com", "secret1")
        val menu = open(nextScreen(), MenuActivity::class.java)
        assertEquals(user.id, stub.state.sessions[saved()["PHPSESSID"]])
        assertEquals(user.id, stub.state.tokens[saved()["NEW_API_TOKEN"]])
        // Sign-in sets the tips preference to true; the false default makes a missing key fail the
        // check.
        assertTrue(app.getSharedPreferences("tipsSharedPref", Context.MODE_PRIVATE).getBoolean("showTips", false))
        assertEquals(ListTasks::class.java.name, nextScreen().component!!.className)
        // The menu hands over to the performer's task list and finishes itself.
        assertTrue(menu.isFinishing)
        waitFor("push token") { user.pushToken != null }
    }

    @Test
    fun savedSessionGoesStraightToMenuWhichOpensTheAdvertisersCamps() {
        signIn("1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a saved session the login screen finishes at once and goes to the menu.
        assertTrue(login.isFinishing)
        open(nextScreen(), MenuActivity::class.java)
        assertEquals(Camps::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun secureKeyStepAsksForTheKeyAndRefusesAWrongOne() {
        // A secure key on the stub user adds the extra key step to sign-in.
        stub.state.addUser("anna@example.com", "secret1", "0").secureKey = "4821"
        val login = launch()
        login.signInWith("anna@example.com", "secret1")
        waitFor("key asked") { login.text(R.id.loginErrorText).startsWith("Введите ключ безопасности") }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginSecureKeyET).visibility)
        login.type(R.id.loginSecureKeyET, "1111")
        login.click(R.id.loginButton)
        waitFor("wrong key") { login.text(R.id.loginErrorText) == "Неверный ключ безопасности" }
        login.type(R.id.loginSecureKeyET, "4821")
        login.click(R.id.loginButton)
        assertEquals(MenuActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheServersTextAndSignsNobodyIn() {
        stub.state.addUser("anna@example.com", "secret1", "0")
        val login = launch()
        login.signInWith("anna@example.com", "secret2")
        waitFor("refusal") { login.text(R.id.loginErrorText) == "Неверный e-mail или пароль" }
        // The login screen's session stays mapped to id 0 in the stub, and nothing is saved on the
        // device.
        assertEquals(0, stub.state.sessions[login.PHPSession])
        assertFalse(VktSessionManager(app).isSessionSet)
    }

    @Test
    fun vkSignInThroughUloginSignsInTheKnownAccount() {
        val user = stub.state.addUser("anna@example.com", "secret1", "0")
        // Social logins are keyed as provider:token, so the ulogin token tok1 resolves to this
        // user.
        stub.state.socialLogins["vk:tok1"] = user.id
        val login = launch()
        login.click(R.id.vkLoginButton)
        login.uloginCallback("https://ulogin.ru/auth.php?name=vkontakte&code=c1", "tok1")
        assertEquals(MenuActivity::class.java.name, nextScreen().component!!.className)
        assertEquals(user.id, stub.state.sessions[login.PHPSession])
        assertEquals(user.id, stub.state.tokens[saved()["NEW_API_TOKEN"]])
    }

    @Test
    fun okSignInOfAnUnknownAccountContinuesRegistration() {
        val login = launch()
        login.click(R.id.okLoginButton)
        login.uloginCallback("https://ulogin.ru/auth.php?name=odnoklassniki&code=c2", "tok2")
        val reg = open(nextScreen(), Registration::class.java)
        assertEquals("Пользователь Одноклассников", reg.text(R.id.continueRegistrationUserNameTextView))
        reg.click(R.id.rulesChecked)
        reg.register("petr@example.com", "secret1")
        assertEquals(MenuActivity::class.java.name, nextScreen().component!!.className)
        assertEquals(stub.state.userByEmail("petr@example.com").id, stub.state.socialLogins["ok:tok2"])
    }

    @Test
    fun restorePasswordForAKnownEmail() {
        stub.state.addUser("anna@example.com", "secret1", "0")
        val login = launch()
        login.click(R.id.passRestoreButton)
        val restore = open(nextScreen(), PassRestore::class.java)
        restore.type(R.id.passrestore_login_email, "anna@example.com")
        restore.click(R.id.passRestoreButton)
        waitFor("sent") { dialogMessage() == restore.getString(R.string.pass_restore_password_changed_instruction_sended) }
    }

    @Test
    fun restoreRefusesAnUnknownEmailAndAsksForAMissingOne() {
        val restore = Robolectric.buildActivity(PassRestore::class.java).setup().get()
        restore.click(R.id.passRestoreButton)
        assertEquals(restore.getString(R.string.pass_restore_insert_email), dialogMessage())
        restore.type(R.id.passrestore_login_email, "nobody@example.com")
        restore.click(R.id.passRestoreButton)
        waitFor("refusal") { dialogMessage() == "Пользователь с таким e-mail не найден" }
    }

    @Test
    fun signOutFromAMenuEndsTheSession() {
        signIn("0")
        val session = saved()["PHPSESSID"]
        val referrals = Robolectric.buildActivity(Referals::class.java).setup().get()
        // Clicks the logout item of the options menu through the activity's shadow.
        shadowOf(referrals).clickMenuItem(R.id.action_logout)
        val login = nextScreen()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // CLEAR_TOP means the sign-in screen replaces the activities above it in the back stack.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertFalse(VktSessionManager(app).isSessionSet)
        // The server-side session is removed by a request, so the test waits for it.
        waitFor("server session ended") { !stub.state.sessions.containsKey(session) }
        // A screen opened without a session sends to the sign-in the same way.
        Robolectric.buildActivity(Referals::class.java).setup()
        assertTrue(nextScreen().flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun unauthorizedRetrofitCallSignsOutWithoutACrash() {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions from any thread, so a crash inside a network callback fails this
        // test instead of the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            signIn("0")
            // With no tokens left in the stub, the settings call made by the checkbox is
            // unauthorized.
            stub.state.tokens.clear()
            val settings = PermissionsData(arrayListOf(PermissionUnit(11, 0, "ВКонтакте", 0)))
            val screen = Robolectric.buildActivity(ListSettings::class.java,
                Intent(app, ListSettings::class.java).putExtra("permissionsData", settings)).setup().get()
            screen.click(R.id.showVkTasksCheckbox)
            assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
            assertFalse(VktSessionManager(app).isSessionSet)
            // Waits until OkHttp has no running calls, so a crash in a late callback is caught
            // before the list is checked.
            waitFor("the call to end") { ApiClient.httpClient.dispatcher().runningCallsCount() == 0 }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            // Restored in finally so the next tests see the original handler even if an assertion
            // fails.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun menuWithASessionTheServerEndedSignsOut() {
        signIn("0")
        // The device keeps its session, but the stub no longer knows it.
        stub.state.sessions.clear()
        Robolectric.buildActivity(MenuActivity::class.java).setup()
        assertEquals(LoginActivity::class.java.name, nextScreen().component!!.className)
        assertFalse(VktSessionManager(app).isSessionSet)
    }
}
