package tech.daldenex.bridge.core.voice

/**
 * Эффективный режим голоса: если учитель не разрешает голос (teacherAllows=false),
 * голос выключен независимо от настройки на телефоне.
 */
fun effectiveVoiceMode(phoneMode: VoiceMode, teacherAllows: Boolean): VoiceMode =
    if (teacherAllows) phoneMode else VoiceMode.OFF
