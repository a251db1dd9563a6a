/*
 * Shows the withdrawal screen: a toolbar with the user's balance, a tab strip over a ViewPager of
 * WithdrawPageFragment pages, and an options menu for info screens and logout. onCreate applies
 * the theme, checks the stored login through VktSessionManager, formats the balance passed by the
 * caller and wires the adapter to the pager. Leaving by back or by the history button returns
 * activity_result to the starting activity. A one-time showcase tip on the tabs appears only when
 * the tips preference is on.
 */
package ru.dralelor.vkt4

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

class WithdrawNew : AppCompatActivity() {
    var VktSession: VktSessionManager? = null
    var pagerAdapter: PagerAdapter? = null
    var userBalanceString: String? = null
    var user: HashMap<String, String>? = null
    @JvmField
    var activity_result = RESULT_CANCELED

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.withdraw_menu, menu)
        return true
    }

    override fun onBackPressed() {
        // Back and the history button both return activity_result to the caller. It is
        // RESULT_CANCELED until set. @JvmField exposes it as a plain field to Java code.
        setResult(activity_result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_contacts -> {
                val contacts = Intent(this, Contacts::class.java)
                startActivity(contacts)
                true
            }
            R.id.action_about_programm -> {
                val agreement = Intent(this, LicenseAgreement::class.java)
                startActivity(agreement)
                true
            }
            R.id.action_about_programm_info -> {
                val about = Intent(this, AboutApp::class.java)
                startActivity(about)
                true
            }
            R.id.action_use_rules -> {
                val rules = Intent(this, UseRules::class.java)
                startActivity(rules)
                true
            }
            R.id.action_logout -> {
                // finishAffinity closes this task's activities first; logoutUser then opens
                // LoginActivity in a new task, so the login screen is not stacked on the closed
                // ones.
                finishAffinity()
                VktSession!!.logoutUser()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private inner class MyFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return PAGE_COUNT
        }

        override fun getItem(position: Int): Fragment {
            // FragmentPagerAdapter calls getItem only when the fragment for that position is not
            // already in the fragment manager; the position passed to newInstance is the same
            // index getPageTitle maps to a title.
            return WithdrawPageFragment.newInstance(position)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> resources.getString(R.string.withdraw_yandex)
                1 -> resources.getString(R.string.withdraw_webmoney)
                2 -> resources.getString(R.string.withdraw_qiwi)
                3 -> resources.getString(R.string.withdraw_payeer)
                4 -> resources.getString(R.string.withdraw_advcash)
                else -> resources.getString(R.string.withdraw_paypal)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        // Created with the application context before super.onCreate; checkLogin may start
        // LoginActivity but does not stop this onCreate, which goes on to build the screen.
        VktSession = VktSessionManager(applicationContext)
        super.onCreate(savedInstanceState)
        VktSession!!.checkLogin()
        user = VktSession!!.userDetails
        setContentView(R.layout.activity_withdraw_new)
        this.setSupportActionBar(findViewById<Toolbar>(R.id.withdraw_toolbar))
        userBalanceString = intent.getStringExtra("userBalance")
        // The caller must pass userBalance as a numeric string; a missing or non-numeric extra
        // throws here. "12.5" shows as 12.50, with the decimal separator of the default locale.
        findViewById<TextView>(R.id.toolbarMoney).text = String.format("%.2f", userBalanceString!!.toFloat())
        findViewById<ImageView>(R.id.historyIntentButton).setOnClickListener {
            setResult(activity_result)
            this@WithdrawNew.finish()
        }
        pagerAdapter = MyFragmentPagerAdapter(supportFragmentManager)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // setupWithViewPager listens for adapter changes, so the tabs fill in when the adapter is
        // set two lines below; both lookups return the same ViewPager.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        val sharedPrefs = getSharedPreferences(
            "tipsSharedPref", MODE_PRIVATE)
        // Defaults to false, so tips stay off until that flag is saved as true.
        val showTips = sharedPrefs.getBoolean("showTips", false)

        // isFinishing skips the showcase when the activity is already closing; singleUse keeps a
        // record under the given id so the tip is shown once.
        if(showTips && !isFinishing) {
            MaterialShowcaseView.Builder(this)
                    .setTarget(tabLayout)
                    .setDismissText("Ok")
                    .setContentText(getResources().getString(R.string.withdraw_first_tip))
                    .setDelay(300)
                    .singleUse("withdraw") // provide a unique ID used to ensure it is only shown once
                    .withRectangleShape()
                    .setDismissOnTouch(true)
                    .show()
        }
    }

    companion object {
        /**
         * Number of pages the adapter reports, and so the number of tabs.
         */
        const val PAGE_COUNT = 5
    }
}
