/*
 * Shows the recharge screen in the dark or light theme chosen in MyApplication, with a toolbar and
 * a back icon that finishes the activity.
 */
package ru.dralelor.vkt4

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class RechargeActivity : AppCompatActivity() {

    var backButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the inflated layout uses it.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)

        setSupportActionBar(findViewById(R.id.recharge_toolbar))

        backButton = findViewById(R.id.vkt_recharge_backbutton)
        backButton!!.setOnClickListener { finish() }

    }

}
