package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import retrofit2.Retrofit
import ru.dralelor.vkt4.network_utils.ApiClient
import stub.State
import stub.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Each test gets a fresh stub server, which the app's "ownServer" setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var stub: StubServer

    @Before
    fun startStub() {
        stub = StubServer.start()
        ApiClient.clearAuthRetrofit()
        // On a device Retrofit hands its callbacks to the main thread: it tells a device by the VM's name, once,
        // when it is first used.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Retrofit.Builder()
        System.setProperty("java.vm.name", vm)
    }

    @After
    fun stopStub() {
        // The screens' AsyncTasks queue on one executor: the requests a test left queued reach its own stub, not
        // a stopped one whose refusal would land in the next test.
        val drained = CountDownLatch(1)
        AsyncTask.SERIAL_EXECUTOR.execute { drained.countDown() }
        drained.await(15, TimeUnit.SECONDS)
        stub.stop()
    }

    /** Runs the main looper until the condition holds: requests run on real background threads. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A user of the stub, signed in on the device as LoginActivity leaves one: the session and token saved. */
    fun signIn(agent: String, email: String = "user$agent@example.com"): State.User {
        val user = stub.state.addUser(email, "secret", agent)
        val session = stub.state.newSession()
        stub.state.sessions[session] = user.id
        VktSessionManager(RuntimeEnvironment.getApplication()).createLoginSession(session, stub.state.newToken(user))
        MyApplication.instance.userListCampsAgent = agent
        return user
    }

    fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun View.shownTexts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
    else -> emptyList()
}
