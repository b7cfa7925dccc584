package app.lorrabex.agent

/** Steps of the ADB check, in the order they are checked and shown. */
enum class AdbStep(val title: String) {
    DEV_OPTIONS("Режим разработчика"),
    USB_DEBUGGING("Отладка по USB"),
    NETWORK_PORT("Порт 5555"),
    AUTHORIZATION("Разрешение"),
}
