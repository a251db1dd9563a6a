/*
 * Shows an about screen with the installed package's version name and version code. The theme is
 * chosen as dark or light from the application-wide night mode flag before the layout is inflated,
 * and a back image in the toolbar closes the screen.
 */
package ru.dralelor.vkt4

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.pm.PackageInfoCompat

class AboutApp : AppCompatActivity() {

    private var aboutProgramBackButton: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, so the inflated views
        // use it.
        if (MyApplication.instance.isNightModeEnabled) {
            setTheme(R.style.ListActivityThemeDark)
        } else {
            setTheme(R.style.ListActivityThemeLight)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
        setSupportActionBar(findViewById<Toolbar>(R.id.about_programm_toolbar))
        aboutProgramBackButton = findViewById(R.id.vkt_about_programm_backbutton)
        aboutProgramBackButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val appVersionName = pInfo.versionName
        // getLongVersionCode combines the major and minor version codes into a Long, and toInt
        // keeps only its lower 32 bits.
        val appVersionCode = PackageInfoCompat.getLongVersionCode(pInfo).toInt()

        findViewById<TextView>(R.id.app_version).text = appVersionName
        findViewById<TextView>(R.id.app_code_version).text = appVersionCode.toString()
    }
}
