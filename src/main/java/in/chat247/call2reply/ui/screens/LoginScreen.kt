/*
 * A login and registration screen whose two tabs share one set of field states, with register
 * adding name, email, phone and confirm fields. login() calls ApiClient.login and, only on
 * success, stores the server URL, tokens and user details in Prefs. It then schedules
 * CallLogPoller and CallSyncWorker and calls onLoggedIn. register() calls
 * ApiClient.registerAccount, and on success switches to the login tab with the server's message as
 * info, leaving the shared fields filled. A busy flag disables the submit button while either
 * request runs.
 */
package `in`.chat247.call2reply.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.R
import `in`.chat247.call2reply.api.ApiClient
import `in`.chat247.call2reply.receiver.CallLogPoller
import `in`.chat247.call2reply.ui.theme.Blue0066FF
import `in`.chat247.call2reply.ui.theme.Green500
import `in`.chat247.call2reply.ui.theme.RedFF3B30
import `in`.chat247.call2reply.worker.CallSyncWorker
import kotlinx.coroutines.launch

/**
 * Log in to the account's panel server, or register a new account there. The server's own message
 * is shown when it refuses.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The TabRow index is this enum's ordinal, so the enum's order must match the tabs' order:
    // LOGIN first, REGISTER second.
    var tab by remember { mutableStateOf(AuthTab.LOGIN) }
    var busy by remember { mutableStateOf(false) }
    // The field starts with the saved URL. These are plain remember states, so typed values are
    // lost if the activity is recreated.
    val serverUrl = remember { mutableStateOf(Prefs.getServerUrl(ctx)) }
    val name = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val showPass = remember { mutableStateOf(false) }
    val showConfPass = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf("") }
    val infoMsg = remember { mutableStateOf("") }

    fun login() {
        // Old error and info messages are cleared before each attempt, so only the latest outcome
        // shows.
        busy = true; errorMsg.value = ""; infoMsg.value = ""
        scope.launch {
            // The URL and username are trimmed, while the password is sent exactly as typed.
            val url = serverUrl.value.trim()
            val r = ApiClient.login(url, username.value.trim(), password.value)
            // busy is cleared before the result is checked, so the button comes back after both
            // success and refusal.
            busy = false
            if (!r.success) { errorMsg.value = r.errorMsg; return@launch }
            // The trimmed URL that was just used is the one saved, so later calls go to the server
            // that accepted the login.
            Prefs.setServerUrl(ctx, url)
            Prefs.setApiToken(ctx, r.token)
            Prefs.setToken(ctx, r.deviceToken)
            Prefs.setUserName(ctx, r.name)
            Prefs.setUserEmail(ctx, r.email)
            Prefs.setUserPlan(ctx, r.plan)
            // Both background jobs are scheduled only after the login values above have been
            // written to Prefs.
            CallLogPoller.schedule(ctx)
            CallSyncWorker.schedule(ctx)
            // The screen reports success only after the values are saved and the jobs scheduled.
            onLoggedIn()
        }
    }

    fun register() {
        busy = true; errorMsg.value = ""; infoMsg.value = ""
        scope.launch {
            // Phone and both passwords are passed untrimmed, and the confirm password goes to the
            // server as-is, with no match check here.
            val r = ApiClient.registerAccount(ctx, name.value.trim(), username.value.trim(), email.value.trim(),
                phone.value, password.value, confirmPassword.value, serverUrl.value.trim())
            busy = false
            // Only the exact status "success" counts. Any other status shows the server's message
            // as an error. On success, the username and password already entered stay in the login
            // form.
            if (r.status == "success") { tab = AuthTab.LOGIN; infoMsg.value = r.message }
            else errorMsg.value = r.message
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Image(painterResource(R.drawable.chat247_logo), contentDescription = "chat247", modifier = Modifier.size(72.dp))
        Text("Chat247 Call2Reply", color = Blue0066FF, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The tab's ordinal is what selects the tab here.
        TabRow(selectedTabIndex = tab.ordinal) {
            // Switching tabs clears the error but not the info message, so a registration success
            // stays visible on the login tab.
            Tab(selected = tab == AuthTab.LOGIN, onClick = { tab = AuthTab.LOGIN; errorMsg.value = "" },
                text = { Text("Login") })
            Tab(selected = tab == AuthTab.REGISTER, onClick = { tab = AuthTab.REGISTER; errorMsg.value = "" },
                text = { Text("Register") })
        }
        // The server URL field is shared by both tabs.
        AuthField("Server URL", serverUrl, errorMsg)
        if (tab == AuthTab.REGISTER) AuthField("Name", name, errorMsg)
        AuthField("Username", username, errorMsg)
        if (tab == AuthTab.REGISTER) {
            OutlinedTextField(email.value, EmailInputHandler(email, errorMsg), Modifier.fillMaxWidth(),
                label = { Text("Email") }, singleLine = true)
            OutlinedTextField(phone.value, PhoneInputHandler(phone, errorMsg), Modifier.fillMaxWidth(),
                label = { Text("WhatsApp Number") }, singleLine = true)
        }
        // showPass switches between masked and plain text, and the trailing button changes that
        // flag.
        OutlinedTextField(password.value, PasswordInputHandler(password, errorMsg), Modifier.fillMaxWidth(),
            label = { Text("Password") }, singleLine = true,
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { PasswordVisibilityButton(showPass) })
        if (tab == AuthTab.REGISTER) {
            OutlinedTextField(confirmPassword.value, ConfirmPasswordInputHandler(confirmPassword, errorMsg), Modifier.fillMaxWidth(),
                label = { Text("Confirm Password") }, singleLine = true,
                visualTransformation = if (showConfPass.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { ConfirmPasswordVisibilityButton(showConfPass) })
        }
        if (errorMsg.value.isNotEmpty()) Text(errorMsg.value, color = RedFF3B30, fontSize = 13.sp)
        if (infoMsg.value.isNotEmpty()) Text(infoMsg.value, color = Green500, fontSize = 13.sp)
        // The button runs login or register according to the current tab, and is disabled while
        // busy so a request can't be sent twice.
        Button(onClick = { if (tab == AuthTab.LOGIN) login() else register() }, enabled = !busy,
            modifier = Modifier.fillMaxWidth()) {
            Text(if (tab == AuthTab.LOGIN) "Log In" else "Create Account")
        }
    }
}

@Composable
private fun AuthField(label: String, value: MutableState<String>, errorMsg: MutableState<String>) {
    // Any edit to one of these fields also clears the error message.
    OutlinedTextField(value.value, { value.value = it; errorMsg.value = "" }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true)
}
