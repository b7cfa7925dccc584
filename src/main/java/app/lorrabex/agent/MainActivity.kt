package app.lorrabex.agent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.concurrent.Executors

/** Главный экран: подключение к серверу, состояние связи и проверка ADB. */
class MainActivity : Activity() {
    private val checks = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var checker: AdbChecker
    private lateinit var adbView: AdbCheckView
    private lateinit var server: EditText
    private lateinit var token: EditText
    private val message by lazy { label(16f, TvStyle.DANGER) }
    private val link by lazy { label(18f, TvStyle.TEXT_2) }
    private val hint by lazy { label(18f, TvStyle.TEXT_3) }

    /** Checks repeat by themselves while the screen is shown. */
    private val repeat = object : Runnable {
        override fun run() {
            checkNow()
            main.postDelayed(this, 3_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checker = AdbChecker(this)
        adbView = AdbCheckView(this, ::checkNow)
        val saved = AgentConfig.load(this)
        server = field("Адрес сервера, например wss://pult.example", saved?.serverUrl)
        token = field("Токен", saved?.token)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(TvStyle.INK)
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 48), dp(context, 32), dp(context, 48), dp(context, 32))
                addView(label(28f, TvStyle.TEXT, bold = true).apply { text = "Pult" })
                addView(LinearLayout(context).apply {
                    addView(server, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
                    addView(token, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(tvButton("Подключить", ::connect))
                }, below(context, 16))
                addView(message, below(context, 8))
                addView(link, below(context, 8))
                addView(hint, below(context, 8))
                addView(LinearLayout(context).apply {
                    addView(adbView.checklist, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(adbView.help, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }, below(context, 24))
            })
        })
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        if (saved != null) startAgent()
    }

    override fun onResume() {
        super.onResume()
        main.post(repeat)
    }

    override fun onPause() {
        main.removeCallbacks(repeat)
        super.onPause()
    }

    override fun onDestroy() {
        checks.shutdownNow()
        super.onDestroy()
    }

    private fun field(hint: String, value: String?) = EditText(this).apply {
        this.hint = hint
        setText(value)
        setSingleLine()
        textSize = 18f
        setTextColor(TvStyle.TEXT)
        setHintTextColor(TvStyle.TEXT_3)
    }

    private fun checkNow() {
        link.text = AgentState.link
        link.setTextColor(if (AgentState.rejected) TvStyle.DANGER else TvStyle.TEXT_2)
        checks.execute {
            val check = checker.check()
            runOnUiThread { render(check) }
        }
    }

    private fun render(check: AdbCheck) {
        adbView.render(check)
        val (text, color) = AdbCheckView.pairingHint(check)
        hint.text = text
        hint.setTextColor(color)
    }

    private fun connect() {
        val url = server.text.toString().trim()
        val key = token.text.toString().trim()
        if (url.isEmpty() || key.isEmpty()) {
            message.text = "Укажите адрес сервера и токен"
            return
        }
        message.text = ""
        AgentConfig.save(this, url, key)
        startAgent()
    }

    private fun startAgent() {
        startForegroundService(Intent(this, AgentService::class.java))
    }
}
