package app.lorrabex.agent

/**
 * Чистые функции проверки и кавычения аргументов для shell-команд агента.
 */
object ShellText {

    /** Безопасное кавычение строки для shell. */
    fun quote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * The first segment must start with a letter and at least one dot is required: "a.b" matches,
     * "com" does not.
     */
    private val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+$""")
    fun isPackageName(value: String) = value.length <= 255 && PACKAGE.matches(value)

    // Допустимые пространства имён настроек.
    private val NAMESPACES = setOf("system", "secure", "global")
    fun isSettingsNamespace(value: String) = value in NAMESPACES
    /**
     * 1 to 128 characters from letters, digits, and _ . : -.
     */
    private val SETTINGS_KEY = Regex("^[A-Za-z0-9_.:-]{1,128}$")
    fun isSettingsKey(value: String) = SETTINGS_KEY.matches(value)
    /**
     * Up to 1000 characters, with no CR, LF or NUL.
     */
    fun isSettingsValue(value: String) = value.length <= 1000 &&
        value.none { it == '\n' || it == '\r' || it == '\u0000' }

    /**
     * Настройки, после записи которых агент потеряет управление приставкой:
     * выключение ADB или режима разработчика. Возвращает причину отказа или null.
     */
    fun protectedSettingReason(namespace: String, key: String, value: String): String? = when {
        namespace == "global" && key == "adb_enabled" && value != "1" ->
            "ADB нельзя выключать: без него агент потеряет управление приставкой"
        namespace == "global" && key == "development_settings_enabled" && value == "0" ->
            "Режим разработчика нельзя выключать: вместе с ним отключится ADB"
        else -> null
    }

    /** Разбор вывода `settings list`: берутся строки с «=», значение может быть пустым. */
    fun parseSettingsList(output: String): Map<String, String> =
        output.lineSequence()
            .filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    /** Активное приложение (пакет/активити) из вывода dumpsys. */
    private val TOP_ACTIVITY = Regex("""(?:topResumedActivity|mResumedActivity)[=:] *ActivityRecord\{\S+ u\d+ (\S+/\S+)""")

    /**
     * The first match in the output wins. The group is the package/activity token after the user
     * id.
     */
    fun parseTopActivity(dumpsys: String): String? = TOP_ACTIVITY.find(dumpsys)?.groupValues?.get(1)

    /** Текст для `input text`: только печатные ASCII и пробел, пробелы кодируются
     * как %s. Иначе null. */
    fun inputText(text: String): String? {
        // Tabs and non-ASCII are rejected. An empty string passes and yields "". "a b" becomes
        // "a%sb".
        if (!text.all { it.code in 0x21..0x7e || it == ' ' }) return null
        return text.replace(" ", "%s")
    }
}
