package app.lorrabex.agent

/** Состояние агента, общее для экрана, сервиса и проверки ADB; пишется из разных потоков. */
object AgentState {
    /** Приставка показывает «Разрешить отладку по USB?» и ждёт ответа пользователя. */
    @Volatile var adbWaiting = false
    @Volatile var link = "не подключено"
    /** Сервер ответил 401 на токен. */
    @Volatile var rejected = false
}
