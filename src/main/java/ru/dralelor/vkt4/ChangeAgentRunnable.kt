/*
 * Replaces the profile activity's task with a fresh list screen, finishing every activity in its
 * affinity before starting the new one.
 */
package ru.dralelor.vkt4

import android.content.Intent

class ChangeAgentRunnable(private val request: Profile.VktChangeAgent): Runnable {
    override fun run() {
        // An agentRadioType of "1" opens Camps, and any other value opens ListTasks.
        val listIntent = Intent(request.profile, if(request.profile.agentRadioType == "1") Camps::class.java else ListTasks::class.java)
        listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        request.profile.finishAffinity()
        request.profile.startActivity(listIntent)
    }
}
