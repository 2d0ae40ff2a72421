/*
 * Text-change callback that writes each new value of the numbers field into numbersRaw.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.runtime.MutableState

private class NumbersChanged(
    private val numbersRaw: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        numbersRaw.value = text
    }
}
