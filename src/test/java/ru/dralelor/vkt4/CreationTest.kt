/*
 * Walks the path that creates a campaign. Camps' new-campaign button opens the network list, a
 * network row opens its task types, and a type opens the order form CreationNew; the city picker
 * CreationVkSearchCities hands its choice back as an activity result. Robolectric starts no
 * activity by itself, so each step reads the Intent the previous screen started and builds the
 * next activity from it. Performers and the owner's balance are seeded in stub.state, so the reach
 * count, prices and charges can be checked against numbers the test sets. The older Creation form,
 * opened with a bare Intent, is checked through its emailed-code and security-question steps.
 */
package ru.dralelor.vkt4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.widget.CheckBox
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dralelor.vkt4.data_classes.VkCity
import stub.State

class CreationTest : AppTest() {
    private lateinit var owner: State.User

    /**
     * The balance defaults to 100, and each test's charge is worked out from whatever balance it
     * starts with.
     */
    private fun advertiser(balance: Double = 100.0) {
        owner = signIn("1")
        owner.balance = balance
    }

    /**
     * The view is laid out by hand at 6000 pixels high so that every row of these short lists
     * exists as a child. Without the layout the list would have no children.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        return getChildAt(i)
    }

    /**
     * Reads the row at each adapter position, which relies on every row fitting inside the
     * 6000-pixel layout.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /**
     * Checks that the previous screen started the expected class, then builds that screen from the
     * same Intent so it gets its extras.
     */
    private fun <T : Activity> open(screen: Class<T>, from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Camps' new-campaign button, the network, then the type: the order form for that type. */
    private fun form(network: Int, type: Int): CreationNew {
        val camps = Robolectric.buildActivity(Camps::class.java).setup().get()
        camps.findViewById<View>(R.id.newCampButton).performClick()
        val networks = open(CreationNetworksNew::class.java, camps)
        val list = networks.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("networks") { list.adapter != null }
        list.row(network).performClick()
        val types = open(CreationTypesNew::class.java, networks)
        types.findViewById<RecyclerView>(R.id.recyclerView).row(type).performClick()
        return open(CreationNew::class.java, types)
    }

    /**
     * Each performer is a stub user with an account on network wtype. The age also forms the email
     * and the profile link, so every call in one test needs a different age.
     */
    private fun performer(wtype: Int, age: Int, sex: Int, friends: Int) {
        stub.state.addUser("p$age@example.com", "secret", "0").networks[wtype] =
            State.Network("Исполнитель", "vk.com/id$age").apply { this.age = age; this.sex = sex; this.friends = friends }
    }

    @Test
    fun networksAndTypesComeFromTheServersLists() {
        advertiser()
        val camps = Robolectric.buildActivity(Camps::class.java).setup().get()
        camps.findViewById<View>(R.id.newCampButton).performClick()
        val networks = open(CreationNetworksNew::class.java, camps)
        val list = networks.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("networks") { list.adapter != null }
        // The network names come from the stub's list, in its order. Row 2 opens two types, each
        // priced 1.00.
        assertEquals(listOf("ВКонтакте", "Twitter", "YouTube", "Одноклассники", "TikTok"), list.texts(R.id.soc_name))

        list.row(2).performClick()
        val types = open(CreationTypesNew::class.java, networks).findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Подписаться на канал", "Поставить лайк видео"), types.texts(R.id.typeName))
        assertEquals(listOf("1.00", "1.00"), types.texts(R.id.typePrice))

        // With no network, the performer's drawer item still has to start the network list.
        val connectivity = camps.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val performerHome = Robolectric.buildActivity(ListTasks::class.java).setup().get()
        val menu = performerHome.findViewById<NavigationView>(R.id.navigationView).menu
        performerHome.onNavigationItemSelected(menu.findItem(R.id.list_nav_creation))
        assertEquals(CreationNetworksNew::class.java.name, shadowOf(performerHome).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedOrEmptyNetworkListEndsTheLoading() {
        advertiser()
        // With the stub stopped, the list shows the request-error dialog and hides its spinner. A
        // reply whose types_prices object is empty parses to an empty list.
        stub.stop()
        val networks = Robolectric.buildActivity(CreationNetworksNew::class.java).setup().get()
        waitFor("error") { latestDialog()?.isShowing == true }
        assertEquals(networks.getString(R.string.error_server_request), dialogMessage())
        assertFalse(networks.shown(R.id.progressBar))
        assertTrue(networks.parseNetworksResponse("{\"data\":{\"types_prices\":{}}}").isEmpty())
    }

    @Test
    fun orderFormShowsBlocksPriceReachCitiesAndPromoCode() {
        advertiser()
        // Three performers are seeded on network 1 and one on network 8, and the form for row 0,
        // type 0 counts only the three on network 1. A minimum age of 18 drops the 17-year-old,
        // leaving 2, and a friends cap of 100 drops the one with 300, leaving 1.
        performer(1, 25, 1, 300)
        performer(1, 40, 2, 50)
        performer(1, 17, 1, 10)
        performer(8, 30, 1, 100)
        val form = form(0, 0)
        assertEquals("Вступить в сообщество", form.text(R.id.typeNameTV))
        listOf(R.id.nameBlock, R.id.linkBlock, R.id.linkExampleDescBlock, R.id.ageBlock, R.id.genderBlock,
            R.id.friendsBlock, R.id.vkCitiesBlock, R.id.qualityAccountsBlock).forEach { assertTrue(form.shown(it)) }
        assertEquals("https://vk.com/club1\nhttps://vk.com/public1\n", form.text(R.id.creationLinkExampleText))

        // The count comes from the stub after each change, hence the wait. Matching " n " with
        // spaces on both sides keeps 1 from matching 10.
        fun reach(n: Int) = waitFor("reach $n") { form.text(R.id.matchedUserQuantity).contains(" $n ") }
        reach(3)
        form.type(R.id.creationMinAge, "18")
        reach(2)
        form.type(R.id.creationMaxFriends, "100")
        reach(1)

        // 200 executions at 1.00 give 200.0. The quality checkbox doubles that to 400.0, and the
        // second click brings it back.
        form.type(R.id.creationQuantity, "200")
        assertEquals("200.0", form.text(R.id.creationTotalPrice))
        form.findViewById<CheckBox>(R.id.creationQualityAccountsCheckbox).performClick()
        assertEquals("400.0", form.text(R.id.creationTotalPrice))
        form.findViewById<CheckBox>(R.id.creationQualityAccountsCheckbox).performClick()

        // The picker loads 7 cities. Each query narrows the list and row 0 is tapped, so
        // Санкт-Петербург is picked before Москва. Back sets the result, and receiveResult hands
        // it to the form, which keeps the order picked both in its chips and in the towns sent,
        // [2, 1].
        form.findViewById<View>(R.id.searchVkCitiesButton).performClick()
        val request = shadowOf(form).nextStartedActivity
        val picker = Robolectric.buildActivity(CreationVkSearchCities::class.java, request).setup().get()
        val cities = picker.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("cities") { cities.adapter!!.itemCount == 7 }
        for (query in listOf("санкт", "моск")) {
            picker.findViewById<SearchView>(R.id.searchViewVkCities).setQuery(query, false)
            cities.row(0).performClick()
        }
        picker.onBackPressed()
        shadowOf(form).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        val chips = form.findViewById<FlexboxLayout>(R.id.vkCitiesParentLayout)
        assertEquals(listOf("Санкт-Петербург", "Москва"), (0 until chips.childCount).map { chips.getChildAt(it).findViewById<TextView>(R.id.cityName).text.toString() })

        // The stub refuses the unknown code with its own text. VK50 halves the price to 0.50, so
        // 100 executions cost 50.0 and take the balance from 100 to 50.
        form.findViewById<View>(R.id.promocodeDescBlock).performClick()
        form.type(R.id.creationPromocode, "NOPE")
        form.findViewById<View>(R.id.checkPromocodeButton).performClick()
        waitFor("refused code") { form.shown(R.id.promocodeErrorBlock) }
        assertEquals("Промокод «NOPE» не найден", form.text(R.id.promocodeErrorText))
        form.type(R.id.creationPromocode, "VK50")
        form.findViewById<View>(R.id.checkPromocodeButton).performClick()
        waitFor("applied code") { form.shown(R.id.promocodeSuccessBlock) }
        assertEquals("Промокод применён: скидка 50% на задания ВКонтакте. Цена задания пересчитана.", form.text(R.id.promocodeSuccessText))
        assertEquals("0.50", form.text(R.id.creationTaskPrice))
        form.type(R.id.creationQuantity, "100")
        assertEquals("50.0", form.text(R.id.creationTotalPrice))

        form.type(R.id.creationTaskUrl, "https://vk.com/club42")
        form.findViewById<View>(R.id.createNewTaskButton).performClick()
        waitFor("created") { form.shown(R.id.creationSuccessBlock) }
        val campaign = stub.state.campaigns.values.single()
        assertEquals(listOf(2, 1), campaign.towns)
        assertEquals(0.5, campaign.price, 0.001)
        assertEquals(50.0, owner.balance, 0.001)
    }

    @Test
    fun createdCampaignShowsInCampsAndRefusalsShowTheServersText() {
        // The balance is 20 and row 3 leads to wtype 8. 30 executions at 1.00 cost 30.00, so the
        // order is refused and no campaign is stored. 15 costs 15.00 and leaves 5.0, the create
        // button is then hidden, and Camps lists the new campaign with the URL as typed.
        advertiser(20.0)
        val form = form(3, 0)
        form.type(R.id.creationTaskUrl, "ok.ru/group/7")
        form.type(R.id.creationQuantity, "30")
        form.findViewById<View>(R.id.createNewTaskButton).performClick()
        waitFor("refusal") { form.shown(R.id.creationErrorBlock) }
        assertEquals("Недостаточно средств: заказ стоит 30.00 руб., на балансе 20.00 руб.", form.text(R.id.createErrorText))
        assertTrue(stub.state.campaigns.isEmpty())

        form.type(R.id.creationQuantity, "15")
        form.findViewById<View>(R.id.createNewTaskButton).performClick()
        waitFor("created") { form.shown(R.id.creationSuccessBlock) }
        val campaign = stub.state.campaigns.values.single()
        assertEquals("Кампания №${campaign.id} создана и запущена. Списано 15.00 руб.", form.text(R.id.createSuccessText))
        assertEquals(View.GONE, form.findViewById<View>(R.id.createNewTaskButton).visibility)
        assertEquals(5.0, owner.balance, 0.001)

        val camps = Robolectric.buildActivity(Camps::class.java).setup().get()
        waitFor("campaigns") { camps.camps.isNotEmpty() }
        assertEquals(listOf("ok.ru/group/7"), camps.camps.map { it.task_url })
        assertEquals(listOf(8), camps.camps.map { it.wtype })
    }

    @Test
    fun failedRequestsKeepTheChosenCitiesAndLeaveTheFormUsable() {
        advertiser()
        val form = form(0, 0)
        // Opens the picker, lets the caller act on it, and then always hands its result back to
        // the form, even after the picker was closed on an error.
        fun picker(use: (CreationVkSearchCities) -> Unit) {
            form.findViewById<View>(R.id.searchVkCitiesButton).performClick()
            val request = shadowOf(form).nextStartedActivity
            val picker = Robolectric.buildActivity(CreationVkSearchCities::class.java, request).setup().get()
            use(picker)
            shadowOf(form).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        fun closeOnError(picker: CreationVkSearchCities) {
            waitFor("error") { latestDialog()?.isShowing == true }
            assertEquals(picker.getString(R.string.error_server_request), dialogMessage())
            assertFalse(picker.shown(R.id.progressBar))
            latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val chips = form.findViewById<FlexboxLayout>(R.id.vkCitiesParentLayout)
        picker {
            val cities = it.findViewById<RecyclerView>(R.id.recyclerView)
            waitFor("cities") { cities.adapter!!.itemCount == 7 }
            cities.row(0).performClick()
            it.onBackPressed()
        }
        assertEquals(1, chips.childCount)

        // Clearing the tokens makes the city request get refused, and stopping the stub makes it
        // fail. Both cases end with the error dialog and a hidden spinner, and the chip picked
        // earlier stays. Creating afterwards shows the refusal with the spinner hidden.
        stub.state.tokens.clear()
        picker { closeOnError(it) }
        stub.stop()
        picker { closeOnError(it) }
        assertEquals(1, chips.childCount)

        form.type(R.id.creationTaskUrl, "https://vk.com/club42")
        form.findViewById<View>(R.id.createNewTaskButton).performClick()
        waitFor("refusal") { form.shown(R.id.creationErrorBlock) }
        assertFalse(form.shown(R.id.progressBar))
    }

    @Test
    fun cityPickerRecreatedBeforeTheCitiesArriveShowsThemOnce() {
        advertiser()
        // Holding the lock on stub.state keeps the city request unanswered while the first picker
        // saves its state and is recreated. The first instance, the recreated one and a third
        // restored from a Parcel must each end with exactly 7 rows.
        val rotated = Robolectric.buildActivity(CreationVkSearchCities::class.java, Intent())
        val saved = Bundle()
        // The stub answers nothing while its state is held.
        val before = synchronized(stub.state) { rotated.setup().saveInstanceState(saved).get().also { rotated.recreate() } }
        // Restored after the app's process was ended: the saved state comes back through a Parcel.
        val parcel = Parcel.obtain().apply { writeBundle(saved); setDataPosition(0) }
        // readBundle is given the class loader that holds VkCity so that any VkCity objects saved
        // in the bundle can be read back.
        val restored = Robolectric.buildActivity(CreationVkSearchCities::class.java, Intent())
            .setup(parcel.readBundle(VkCity::class.java.classLoader)).get()
        val pickers = listOf(before, rotated.get(), restored)
        waitFor("cities") { pickers.none { it.shown(R.id.progressBar) } }
        pickers.forEach { assertEquals(7, it.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount) }
    }

    /** The support FAQ's creation link opens the old form with a bare Intent. */
    private fun oldForm(name: String, quantity: String): Creation {
        val form = Robolectric.buildActivity(Creation::class.java, Intent()).setup().get()
        form.type(R.id.creation_taskname, name)
        form.type(R.id.creation_taskurl, "vk.com/club9")
        form.type(R.id.creation_total_quantity, quantity)
        return form
    }

    private fun Creation.submit(until: () -> Boolean) {
        findViewById<View>(R.id.creation_new_task_button).performClick()
        waitFor("reply", until)
    }

    @Test
    fun oldFormFromTheSupportFaqCreatesACampaignAfterTheEmailedCode() {
        // 10 executions at 1.00 show 10.0. The first submit only sends a code to the owner's email
        // and creates nothing. A code that is not owner.orderCode is refused, and the right one
        // creates the campaign and takes the balance from 100 to 90.
        advertiser()
        val form = oldForm("Из старой формы", "10")
        assertEquals(form.getString(R.string.creation_join_community), form.text(R.id.creation_task_type_name))
        assertEquals("10.0", form.text(R.id.creation_total_price))
        form.submit { form.shown(R.id.creation_secret_key_layout) }
        assertEquals("Код подтверждения заказа отправлен на ${owner.email}. Введите его:", form.text(R.id.creation_secret_key_textview))
        assertTrue(stub.state.campaigns.isEmpty())

        form.type(R.id.creation_secret_key_edittext, "000000x")
        form.submit { form.text(R.id.creation_secret_key_textview).startsWith("Неверный код") }
        form.type(R.id.creation_secret_key_edittext, owner.orderCode)
        form.submit { form.shown(R.id.creation_success_block) }
        val campaign = stub.state.campaigns.values.single()
        assertEquals(listOf("Из старой формы", "vk.com/club9", "10"), listOf(campaign.name, campaign.url, "${campaign.quantity}"))
        assertEquals(90.0, owner.balance, 0.001)
    }

    @Test
    fun oldFormAsksTheSecurityQuestionAndShowsRefusals() {
        // With a balance of 5, an order of 10 is refused with the amounts shown. An order of 4
        // brings up the owner's security question. A wrong answer is refused, while "иванова" in
        // lower case is accepted, so the test expects the answer to be checked without regard to
        // case, and 5 minus 4 leaves 1.
        advertiser(5.0)
        owner.secretQuestion = "Девичья фамилия матери?"
        owner.secretAnswer = "Иванова"
        val form = oldForm("Вопрос", "10")
        form.submit { form.shown(R.id.creation_error_block) }
        assertTrue(form.text(R.id.creation_error_text).endsWith("Недостаточно средств: заказ стоит 10.00 руб., на балансе 5.00 руб."))

        form.type(R.id.creation_total_quantity, "4")
        form.submit { form.shown(R.id.creation_security_key_layout) }
        assertEquals("Девичья фамилия матери?", form.text(R.id.creation_security_key_textview))
        form.type(R.id.creation_security_key_edittext, "Петрова")
        form.submit { form.text(R.id.creation_error_text).endsWith("Неверный ответ на секретный вопрос") }
        assertTrue(stub.state.campaigns.isEmpty())
        form.type(R.id.creation_security_key_edittext, "иванова")
        form.submit { form.shown(R.id.creation_success_block) }
        assertEquals(1.0, owner.balance, 0.001)

        // Once the stub is stopped, submitting again shows the same request-error dialog as the
        // other screens.
        stub.stop()
        form.submit { latestDialog()?.isShowing == true }
        assertEquals(form.getString(R.string.error_server_request), dialogMessage())
    }
}
