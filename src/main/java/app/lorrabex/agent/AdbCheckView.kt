/*
 * Builds the two screens of an ADB readiness check and refreshes them from an AdbCheck snapshot.
 * render colours each checklist row by whether its step passed, failed or is still unknown, then
 * fills the help card from the HELP entry for the check's problem, or from a success message when
 * there is no problem. render also records that problem in shownProblem, which the "open settings"
 * button reads to decide which settings screen to launch. The companion also gives a one-line hint
 * built from the same problem value.
 */
package app.lorrabex.agent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Two views of the ADB check: a live checklist with the state of every step
 *  and a help card for the current problem. Focus moves to the help card's
 *  button only on the first render or when the problem changes, not on every
 *  repeated render. */
class AdbCheckView(private val activity: Activity, onCheckAgain: () -> Unit) {

    private val helpTitle = activity.label(22f, TvStyle.TEXT, bold = true)
    private val helpText = activity.label(18f, TvStyle.TEXT_2).apply {
        setLineSpacing(0f, 1.35f)
    }
    private val openSettings = activity.tvButton("Открыть настройки") {
        openSettings()
    }
    private val checkAgain = activity.tvButton("Проверить снова", onClick = onCheckAgain)
    /**
     * Kept separate from shownProblem because both start out empty: without it, a first snapshot
     * with no problem would look like one that was already shown.
     */
    private var rendered = false
    private var shownProblem: AdbStep? = null
    /**
     * Insertion order follows AdbStep.entries, so render walks the rows in on-screen order. Only
     * the dot and state labels are kept, because the name label never changes.
     */
    private val rows = LinkedHashMap<AdbStep, Pair<TextView, TextView>>()

    val checklist: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(activity.label(20f, TvStyle.TEXT, bold = true).apply {
            text = "Отладка по USB"
        })
        // Each row is dot, name, state. The name column has a fixed width of 200dp, so the state
        // labels line up in one column, and the state label takes the remaining width through
        // weight 1.
        for (step in AdbStep.entries) {
            val dot = activity.label(18f, TvStyle.TEXT_3).apply { text = "●" }
            val name = activity.label(18f, TvStyle.TEXT_2).apply { text = step.title }
            // This placeholder stays until render receives a non-null check.
            val state = activity.label(18f, TvStyle.TEXT_3).apply { text = "проверяю…" }
            rows[step] = dot to state
            addView(LinearLayout(activity).apply {
                addView(dot)
                addView(name, LinearLayout.LayoutParams(dp(activity, 200), LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = dp(activity, 12)
                })
                addView(state, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(activity, 12)
                })
            }, below(activity, 10))
        }
    }

    val help: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(activity, TvStyle.SURFACE, 16)
        setPadding(dp(activity, 28), dp(activity, 24), dp(activity, 28), dp(activity, 28))
        addView(helpTitle)
        addView(helpText, below(activity, 12))
        addView(LinearLayout(activity).apply {
            addView(openSettings)
            addView(checkAgain, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                leftMargin = dp(activity, 16)
            })
        }, below(activity, 20))
    }

    fun render(check: AdbCheck?) {
        // A null snapshot leaves every view as it was, including the placeholder text.
        check ?: return
        // Read once, so the colour and the text of the authorization row come from the same value.
        val authorizationWaiting = AgentState.adbWaiting
        for ((step, cells) in rows) {
            val (dot, state) = cells
            val ok = check.done(step)
            // done() is tri-state. true is OK, false is DANGER, and null (not checked yet) is the
            // neutral TEXT_3. A failed AUTHORIZATION while adbWaiting is set is shown as WARN
            // instead of DANGER.
            val color = when {
                ok == true -> TvStyle.OK
                ok == false && step == AdbStep.AUTHORIZATION && authorizationWaiting -> TvStyle.WARN
                ok == false -> TvStyle.DANGER
                else -> TvStyle.TEXT_3
            }
            dot.setTextColor(color)
            state.setTextColor(color)
            state.text = stateText(step, ok, authorizationWaiting)
        }

        val problem = check.problem
        // getValue throws for a step with no entry. HELP has entries for all four steps that
        // stateText's exhaustive when branches cover.
        val section = problem?.let { HELP.getValue(it) }
        helpTitle.text = section?.title ?: "Отладка по USB работает"
        helpTitle.setTextColor(if (section == null) TvStyle.OK else TvStyle.TEXT)
        helpText.text = section?.text
            ?: "Pult управляет приставкой: экран, приложения и настройки доступны из кабинета."
        // AUTHORIZATION has no settings action, so only "check again" is offered for it.
        openSettings.visibility = if (section?.settings == null) View.GONE else View.VISIBLE
        openSettings.text = section?.settingsLabel.orEmpty()
        // With no problem both buttons are hidden, and the card only reports success.
        checkAgain.visibility = if (section == null) View.GONE else View.VISIBLE
        // Texts, colours and visibility above are refreshed on every call. Only the focus step
        // below is skipped when the problem is unchanged.
        if (rendered && problem == shownProblem) return
        shownProblem = problem
        // Focus goes to "open settings" if it is visible, otherwise to "check again" when there is
        // a problem. With no problem, the null-safe call focuses nothing.
        rendered = true
        (if (openSettings.visibility == View.VISIBLE) openSettings
        else section?.let { checkAgain })?.requestFocus()
    }

    /**
     * null gives a dash. For AUTHORIZATION with false, the text depends on adbWaiting: a pending
     * state gets its own wording, not the plain "not granted" one.
     */
    private fun stateText(step: AdbStep, ok: Boolean?, authorizationWaiting: Boolean): String = when (ok) {
        null -> "—"
        true -> when (step) {
            AdbStep.DEV_OPTIONS -> "включён"
            AdbStep.USB_DEBUGGING -> "включена"
            AdbStep.NETWORK_PORT -> "открыт"
            AdbStep.AUTHORIZATION -> "дано"
        }
        false -> when (step) {
            AdbStep.DEV_OPTIONS -> "выключен"
            AdbStep.USB_DEBUGGING -> "выключена"
            AdbStep.NETWORK_PORT -> "закрыт"
            AdbStep.AUTHORIZATION -> if (authorizationWaiting) "ждёт «Разрешить»" else "не дано"
        }
    }

    private fun openSettings() {
        // Uses the problem from the last focus-changing render, not a fresh check. With no
        // problem, or with AUTHORIZATION (settings is null), it does nothing.
        val action = shownProblem?.let { HELP.getValue(it).settings } ?: return
        try {
            activity.startActivity(Intent(action))
        } catch (_: ActivityNotFoundException) {
            // Used when the device has no activity for the specific settings action, so the user
            // still lands in the general settings.
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    /**
     * settings is an Intent action string for openSettings, and settingsLabel is the button text.
     * Both are null when no settings screen applies.
     */
    private class Help(
        val title: String,
        val text: String,
        val settings: String?,
        val settingsLabel: String?,
    )

    companion object {
        /**
         * Maps each failing step to its help card. render and openSettings look it up with
         * getValue, so every AdbStep needs an entry here.
         */
        private val HELP = mapOf(
            AdbStep.DEV_OPTIONS to Help(
                title = "Включите режим разработчика",
                text = "1. Откройте «Настройки» → «Настройки устройства» → «Об устройстве» " +
                    "(на Google TV: «Система» → «Об устройстве»).\n" +
                    "2. Нажмите 7 раз подряд на «Сборка», пока не появится «Вы стали разработчиком».\n" +
                    "3. Вернитесь в Pult — проверка обновится сама.",
                settings = Settings.ACTION_DEVICE_INFO_SETTINGS,
                settingsLabel = "Открыть «Об устройстве»",
            ),
            AdbStep.USB_DEBUGGING to Help(
                title = "Включите отладку по USB",
                text = "1. Откройте «Настройки» → «Настройки устройства» → «Для разработчиков» " +
                    "(на Google TV: «Система» → «Для разработчиков»).\n" +
                    "2. Включите «Отладка по USB» и подтвердите.\n" +
                    "3. Вернитесь в Pult — проверка обновится сама.",
                settings = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                settingsLabel = "Открыть «Для разработчиков»",
            ),
            AdbStep.NETWORK_PORT to Help(
                title = "Откройте ADB по сети",
                text = "Отладка включена, но порт 5555 закрыт.\n" +
                    "1. В «Для разработчиков» включите «Отладка по сети» или «ADB по сети», " +
                    "если такой пункт есть.\n" +
                    "2. Если пункта нет — перезагрузите приставку: на Mi TV Stick порт открывается сам после загрузки.",
                settings = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                settingsLabel = "Открыть «Для разработчиков»",
            ),
            AdbStep.AUTHORIZATION to Help(
                title = "Разрешите Pult управлять приставкой",
                text = "Когда на экране появится «Разрешить отладку по USB?», отметьте " +
                    "«Всегда разрешать с этого компьютера» и нажмите «Разрешить».\n" +
                    "Окна нет или нажали «Отмена» — нажмите «Проверить снова», и оно появится заново.",
                settings = null,
                settingsLabel = null,
            ),
        )

        /** One-line hint and its colour for the check's current problem. */
        fun pairingHint(check: AdbCheck): Pair<String, Int> = when (check.problem) {
            // AUTHORIZATION counts as success in this hint: the problem there is only the pending
            // prompt, not the debugging setting. So a check stuck at authorization still shows the
            // OK "USB debugging enabled" line.
            null, AdbStep.AUTHORIZATION -> "● Отладка по USB включена" to TvStyle.OK
            // Every other problem gives a WARN hint that names the settings path to follow.
            AdbStep.DEV_OPTIONS -> "● Режим разработчика выключен: «Настройки» → «Об устройстве» → 7 раз нажмите «Сборка». " +
                "Без него Pult не сможет управлять приставкой" to TvStyle.WARN
            AdbStep.USB_DEBUGGING -> "● Отладка по USB выключена: «Настройки» → «Для разработчиков» → «Отладка по USB». " +
                "Без неё Pult не сможет управлять приставкой" to TvStyle.WARN
            AdbStep.NETWORK_PORT -> "● ADB по сети не отвечает: включите «Отладка по сети» в «Для разработчиков» " +
                "или перезагрузите приставку" to TvStyle.WARN
        }
    }
}
