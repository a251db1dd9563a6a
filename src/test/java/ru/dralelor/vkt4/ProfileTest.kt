/*
 * Drives the Profile screen and its hub under Robolectric against the stub server, covering the
 * sections that the "wtype" extra selects: user info, the security question and the attached
 * accounts. Each test signs a user in and opens the screen through open, which waits for the main
 * progress bar to hide. It then clicks and types as a user would. Results are read both from the
 * views and from the stub's user record, so a passing step shows the server state changed too.
 * Dialogs are answered through confirm, which also runs the main looper so the click's follow-up
 * work has happened before the next assertion.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.State
import java.time.Duration

class ProfileTest : AppTest() {
    /**
     * Builds the activity through its whole start-up with the given intent and returns only once
     * the main progress bar is gone, so callers see the section after its first load.
     */
    private fun open(intent: Intent): Profile {
        val profile = Robolectric.buildActivity(Profile::class.java, intent).setup().get()
        waitFor("the section") { !profile.shown(R.id.mainProgressBar) }
        return profile
    }

    /**
     * Intent for one section: "0" is info, "-1" is security, and the other values are network
     * sections, as the hub test pairs them.
     */
    private fun open(wtype: String) =
        open(Intent(RuntimeEnvironment.getApplication(), Profile::class.java).putExtra("wtype", wtype))

    /**
     * Runs the view's click listener at once, on the calling thread.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /** The framework's part of picking a question: Robolectric's Spinner hands the listener no item view. */
    private fun Profile.chooseQuestion(position: Int) {
        val spinner = findViewById<Spinner>(R.id.securitySecretQuestionSpinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
    }

    /**
     * Presses the positive button of the most recent dialog, then idles the main looper so the
     * work the click posts has run before the caller continues.
     */
    private fun confirm() {
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hubOpensEachSection() {
        signIn("0")
        val hub = Robolectric.buildActivity(ProfileList::class.java).setup().get()
        // Each hub button paired with the wtype extra it must put on the Profile intent.
        val rows = listOf(R.id.profileInfoButton to "0", R.id.profileSecurityButton to "-1", R.id.vkButton to "1",
            R.id.twButton to "3", R.id.ytButton to "5", R.id.okButton to "8", R.id.quoraButton to "10",
            R.id.tiktokButton to "11", R.id.tumblrButton to "13", R.id.likeeButton to "17")
        for ((row, wtype) in rows) {
            hub.click(row)
            // Taking the started intent consumes it, so the next pass of the loop sees only its
            // own row's start.
            val started = shadowOf(hub).nextStartedActivity
            assertEquals(wtype, started.getStringExtra("wtype"))
            // Info and security have layouts of their own, while every network value shares one
            // layout.
            val section = when (wtype) {
                "0" -> R.id.profileInfoLayout
                "-1" -> R.id.profileSecurityLayout
                else -> R.id.profileNetworkLayout
            }
            // The wtype is the failure message, so a failure names the section that did not show.
            assertTrue(wtype, open(started).shown(section))
        }
    }

    @Test
    fun userInfoShowsNameAndRole() {
        // Role "1" must show as agentTrue checked, and the first name is set on the stub record
        // before the screen loads it.
        signIn("1").first = "Анна"
        val hub = Robolectric.buildActivity(ProfileList::class.java).setup().get()
        hub.click(R.id.profileInfoButton)
        val profile = open(shadowOf(hub).nextStartedActivity)
        assertEquals("Анна", profile.text(R.id.profileUserName))
        assertTrue(profile.findViewById<RadioButton>(R.id.agentTrue).isChecked)
        // SupportSendTicket's link opens the screen without a section: the user info.
        assertTrue(open(Intent(hub, Profile::class.java)).shown(R.id.profileInfoLayout))
    }

    @Test
    fun securityQuestionIsSetWithTheEmailedCode() {
        val user = signIn("0")
        val profile = open("-1")
        // A user with no question yet sees the not-set layout.
        assertTrue(profile.shown(R.id.securityNotsettedQuestionLayout))
        // Position 2 is the question whose text the resource security_first_pet_name holds, as the
        // check after the code step shows.
        profile.chooseQuestion(2)
        profile.type(R.id.securityAnswerEdittext, "Барсик")
        profile.click(R.id.securitySaveButton)
        // The first save only emails a code, and the question stays empty on the record until that
        // code comes back.
        waitFor("the code step") { profile.shown(R.id.securityQuectionCodeEmailBlock) }
        assertTrue(profile.text(R.id.securitySentToEmailText).contains(user.email))
        assertEquals("", user.secretQuestion)

        // The stub keeps the code it issued, so the test can type exactly what the email would
        // carry.
        profile.type(R.id.securityCodeEdittext, user.securityCode)
        profile.click(R.id.securitySaveButton)
        waitFor("the question set") { profile.shown(R.id.profileSuccessBlock) }
        assertEquals(profile.getString(R.string.security_first_pet_name), user.secretQuestion)
        assertEquals("Барсик", user.secretAnswer)

        // Advancing the main looper by 1300 ms lets the screen start its next activity, which is
        // then opened to check that the question now shows as set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        val reopened = open(shadowOf(profile).nextStartedActivity)
        assertTrue(reopened.shown(R.id.securitySettedQuestionLayout))
        assertFalse(reopened.shown(R.id.securityNotsettedQuestionLayout))
    }

    @Test
    fun securityQuestionNeedsAQuestionAndTheRightCode() {
        val user = signIn("0")
        val profile = open("-1")
        // The answer is typed but no question is picked, so saving must stop before any request.
        profile.type(R.id.securityAnswerEdittext, "Барсик")
        profile.click(R.id.securitySaveButton)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(profile.getString(R.string.security_chose_control_question), profile.text(R.id.profileErrorText))
        // A null code on the record shows that no code was issued.
        assertNull(user.securityCode)

        // The answer typed above is still in the field, so only the question is added.
        profile.chooseQuestion(1)
        profile.click(R.id.securitySaveButton)
        waitFor("the code step") { profile.shown(R.id.securityQuectionCodeEmailBlock) }
        // A leading zero makes the typed code wrong, e.g. 1234 becomes 01234, and the refusal must
        // leave the question unset.
        profile.type(R.id.securityCodeEdittext, "0" + user.securityCode)
        profile.click(R.id.securitySaveButton)
        waitFor("the refusal") { profile.text(R.id.profileErrorText) == "Неверный код подтверждения" }
        assertEquals("", user.secretQuestion)
    }

    @Test
    fun securitySectionShowsTheMessageOfAServerError() {
        signIn("0")
        // While the block runs, the stub replies with status 500 and this body, and the screen
        // must show the message inside the error object unchanged.
        answering(500, """{"error":{"message":"Сервер перегружен"}}""") {
            val profile = open("-1")
            waitFor("the error") { profile.text(R.id.profileErrorText) == "Сервер перегружен" }
        }
    }

    @Test
    fun likeeAccountIsAttachedUpdatedAndUnlinked() {
        val user = signIn("0")
        // wtype 17 opens a network section whose account is attached by nickname.
        val profile = open("17")
        assertTrue(profile.shown(R.id.profileAttachAccountLikeeBlock))
        // The same button is used twice. First it asks for confirmation and fetches the attach
        // text, which must contain the code the stub issued; then it sends the nickname.
        profile.click(R.id.profileAttachAccountLikeeButton)
        confirm()
        waitFor("the attach text") { user.attachCode?.let { profile.text(R.id.profileAttachAccountLikeeTextTV).contains(it) } == true }
        profile.type(R.id.profileAttachAccountLikeeNicknameEdittext, "anna")
        profile.click(R.id.profileAttachAccountLikeeButton)
        waitFor("the account attached") { profile.shown(R.id.profileAttachedAccountBlock) }
        assertEquals("anna", profile.text(R.id.profileAccountName))
        // The stored link is built from the typed nickname alone.
        assertEquals("https://likee.video/@anna", user.networks[17]!!.link)

        profile.click(R.id.profileUpdateAccountButton)
        // The update is done once the small progress bar hides, and a hidden error block means the
        // stub accepted it.
        waitFor("the update") { !profile.shown(R.id.littleProgressBar) }
        assertFalse(profile.shown(R.id.profileErrorBlock))

        // Unlinking also asks for confirmation, then returns the section to its attach block and
        // leaves the user with no networks.
        profile.click(R.id.profileDissociateAccountButton)
        confirm()
        waitFor("the account unlinked") { profile.shown(R.id.profileAttachAccountLikeeBlock) }
        assertTrue(user.networks.isEmpty())
    }

    @Test
    fun quoraAndTiktokAccountsAreAttachedByLinkAndUpdated() {
        val user = signIn("0")
        // Each flow lists the wtype, the attach button, the attach text view, the input field and
        // the full profile link to type.
        val flows = listOf(
            listOf("10", R.id.profileAttachAccountQuoraButton, R.id.profileAttachAccountQuoraTextTV,
                R.id.profileAttachAccountQuoraNicknameEdittext, "https://www.quora.com/profile/Anna-K"),
            listOf("11", R.id.profileAttachAccountTiktokButton, R.id.profileAttachAccountTiktokTextTV,
                R.id.profileAttachAccountTikTokNicknameEdittext, "https://www.tiktok.com/@anna"))
        // A List destructures into its first five elements. The items are Any, so each is cast on
        // first use, and smart casts cover the later uses of button and wtype.
        for ((wtype, button, text, edit, link) in flows) {
            val profile = open(wtype as String)
            profile.click(button as Int)
            confirm()
            waitFor("the attach text") { profile.text(text as Int).isNotEmpty() }
            profile.type(edit as Int, link as String)
            profile.click(button)
            waitFor("the account attached") { profile.shown(R.id.profileAttachedAccountBlock) }
            // In these sections the typed link is stored unchanged.
            assertEquals(link, user.networks[wtype.toInt()]!!.link)

            profile.click(R.id.profileUpdateAccountButton)
            waitFor("the update") { profile.text(R.id.profileSuccessText) == "Данные аккаунта обновлены" }
        }
    }

    @Test
    fun attachRefusesAForeignLinkAndAnAccountOfAnotherUser() {
        val user = signIn("0")
        // Another user already owns the wtype 11 account whose link is used below.
        stub.state.addUser("other@example.com", "secret", "0").networks[11] =
            State.Network("anna", "https://www.tiktok.com/@anna")
        val profile = open("11")
        profile.click(R.id.profileAttachAccountTiktokButton)
        confirm()
        waitFor("the attach text") { profile.text(R.id.profileAttachAccountTiktokTextTV).isNotEmpty() }
        // The first link points at another site. The second names the other user's account without
        // scheme or host prefix, and must still be matched to that account.
        for ((link, refusal) in listOf("https://example.com/@anna" to "Ссылка не ведёт на профиль в этой соцсети",
                "tiktok.com/@anna" to "Этот аккаунт уже привязан к другому профилю")) {
            profile.type(R.id.profileAttachAccountTikTokNicknameEdittext, link)
            profile.click(R.id.profileAttachAccountTiktokButton)
            waitFor("the refusal") { profile.text(R.id.profileErrorText) == refusal }
            // After a refusal the section stays on its attach block.
            assertTrue(profile.shown(R.id.profileAttachAccountTiktokBlock))
        }
        // Neither attempt attached anything to the signed-in user.
        assertTrue(user.networks.isEmpty())
    }

    @Test
    fun vkAccountIsAttachedThroughTheSignInPage() {
        val user = signIn("0")
        val profile = open("1")
        val webView = profile.findViewById<WebView>(R.id.mWebview)
        // Here attaching loads a sign-in page for the network in the WebView instead of asking for
        // a nickname.
        profile.click(R.id.profileAttachAccountButton)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("https://ulogin.ru/auth.php?name=vkontakte&"))
        // The WebView's part: the sign-in page finishes, and the injected script hands its HTML to the bridge.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://ulogin.ru/auth.php?name=vkontakte&code=c1")
        // The finished page makes the screen load a javascript: URL that hands the page to the
        // interface registered as HTMLOUT.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:window.HTMLOUT.processHTML("))
        (shadowOf(webView).getJavascriptInterface("HTMLOUT") as Profile.PageLoadListener)
            .processHTML("<html><script>var token = 'id42';</script></html>")
        // The token in the handed HTML becomes the account id, so id42 ends the stored link, and
        // the WebView hides once the account is attached.
        waitFor("the account attached") { profile.shown(R.id.profileAttachedAccountBlock) }
        assertFalse(profile.shown(R.id.mWebview))
        assertEquals("https://vk.com/id42", user.networks[1]!!.link)

        profile.click(R.id.profileUpdateAccountButton)
        waitFor("the update") { !profile.shown(R.id.littleProgressBar) }
        assertFalse(profile.shown(R.id.profileErrorBlock))

        // Another account: signing out of the network in the WebView reopens the section.
        profile.click(R.id.profileClearCookiesButton)
        confirm()
        assertTrue(profile.isFinishing)
        // The restart carries the same wtype, so the same network section opens again.
        assertEquals("1", shadowOf(profile).nextStartedActivity.getStringExtra("wtype"))
    }

    @Test
    fun roleChangeLandsOnTheScreenOfTheRole() {
        val user = signIn("0")
        // agentTrue must land on Camps and set role "1"; agentFalse must land on ListTasks and set
        // role "0".
        for ((radio, landing) in listOf(R.id.agentTrue to Camps::class.java, R.id.agentFalse to ListTasks::class.java)) {
            // A fresh screen is opened on each pass, since the previous one has moved on to its
            // landing screen.
            val profile = open("0")
            profile.click(radio)
            profile.click(R.id.profileChangeAgentButton)
            // Peeking waits without consuming, so the next line can still take the started intent.
            waitFor("the role change") { shadowOf(profile).peekNextStartedActivity() != null }
            assertEquals(landing.name, shadowOf(profile).nextStartedActivity.component!!.className)
            assertEquals(if (landing == Camps::class.java) "1" else "0", user.agent)
        }
    }
}
