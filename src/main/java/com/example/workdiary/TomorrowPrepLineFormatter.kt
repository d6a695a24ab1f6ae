/*
 * Formats a task as one bullet line, for example "• Oprava — Jana".
 */
package com.example.workdiary

internal object TomorrowPrepLineFormatter : (TaskItem) -> CharSequence {
    override fun invoke(it: TaskItem): CharSequence = "• ${it.text} — ${it.worker}"
}
