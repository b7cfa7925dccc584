package app.lorrabex.agent

/**
 * Параметры стрима: максимальный размер кадра, битрейт и частота кадров.
 */
data class StreamParams(val maxSize: Int, val bitRate: Int, val maxFps: Int)
