package ru.dralelor.vkt4

import android.content.Intent

class ChangeAgentRunnable(private val agent: Profile.VktChangeAgent): Runnable {
    override fun run() {
        // Agent type "1" opens Camps; any other value, including empty, opens ListTasks.
        val LISTINTENT = Intent(agent.profile, if(agent.profile.agentRadioType == "1") Camps::class.java else ListTasks::class.java)
        LISTINTENT.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The current activities are finished before the chosen list screen starts.
        agent.profile.finishAffinity()
        agent.profile.startActivity(LISTINTENT)
    }
}
