package `in`.chat247.call2reply.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import `in`.chat247.call2reply.Prefs
import `in`.chat247.call2reply.api.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WhatsAppViewModel(app: Application) : AndroidViewModel(app) {

    private val ctx = app.applicationContext

    private val _state = MutableStateFlow(WaState.LOADING)
    val state: StateFlow<WaState> = _state.asStateFlow()

    private val _phone = MutableStateFlow("")
    val phone: StateFlow<String> = _phone.asStateFlow()

    private val _waName = MutableStateFlow("")
    val waName: StateFlow<String> = _waName.asStateFlow()

    private val _instanceId = MutableStateFlow("")
    val instanceId: StateFlow<String> = _instanceId.asStateFlow()

    private val _qrBase64 = MutableStateFlow<String?>(null)
    val qrBase64: StateFlow<String?> = _qrBase64.asStateFlow()

    private val _pairingCode = MutableStateFlow<String?>(null)
    val pairingCode: StateFlow<String?> = _pairingCode.asStateFlow()

    /**
     * 0 means no active code. If the poller ever read 0, it would count the code as expired at
     * once.
     */
    private val _pairingExpiresAt = MutableStateFlow(0L) // epoch ms
    val pairingExpiresAt: StateFlow<Long> = _pairingExpiresAt.asStateFlow()

    /**
     * Counts pairing codes that expired without connecting. It is reset only on connect or
     * disconnect.
     */
    private val _pairingFailCount = MutableStateFlow(0)
    val pairingFailCount: StateFlow<Int> = _pairingFailCount.asStateFlow()

    private var lastPairingPhone = ""

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollJob: Job? = null

    init {
        // Show cached state instantly.
        val cachedPhone = Prefs.getWaPhone(ctx)
        val cachedInstance = Prefs.getWaInstanceId(ctx)
        if (cachedPhone.isNotEmpty()) {
            _phone.value = cachedPhone
            _waName.value = Prefs.getWaName(ctx)
            _instanceId.value = cachedInstance
            // A non-empty cached phone is shown as connected before the server confirms it.
            _state.value = WaState.CONNECTED
            // Quietly verify in the background against the server.
            verifyLiveStatus()
        } else {
            checkStatus()
        }
    }

    /** Background verification after showing cached state — never overrides CONNECTED without real data. */
    fun verifyLiveStatus() {
        // Runs only while showing CONNECTED, so it cannot override a LOADING or DISCONNECTED view.
        if (_state.value != WaState.CONNECTED) return
        viewModelScope.launch {
            val r = ApiClient.waInit(ctx) ?: return@launch // server unreachable — keep cached view
            when (r.status) {
                "connected" -> {
                    _phone.value = r.phone; _waName.value = r.name
                    Prefs.setWaConnected(ctx, r.phone, r.name)
                }
                "unauthorized" -> {
                    Prefs.clearWaConnection(ctx)
                    _phone.value = ""; _waName.value = ""
                    _state.value = WaState.DISCONNECTED
                    _error.value = "Session expired. Please log out and log in again."
                }
                else -> {
                    // any other status — no longer connected
                    Prefs.clearWaConnection(ctx)
                    // Keep the server's instance id so the QR and pairing flows have one to use.
                    _instanceId.value = r.instanceId
                    Prefs.setWaInstanceId(ctx, r.instanceId)
                    _phone.value = ""; _waName.value = ""
                    _state.value = WaState.DISCONNECTED
                }
            }
        }
    }

    fun checkStatus() {
        // Stop any poller so it cannot overwrite the LOADING state set below.
        pollJob?.cancel()
        viewModelScope.launch {
            _state.value = WaState.LOADING
            _error.value = null
            val r = ApiClient.waInit(ctx) ?: run {
                // No result from the server
                _state.value = WaState.DISCONNECTED
                _error.value = "Could not reach server. Check your connection."
                return@launch
            }
            when (r.status) {
                "connected" -> {
                    _phone.value = r.phone; _waName.value = r.name
                    Prefs.setWaConnected(ctx, r.phone, r.name)
                    _state.value = WaState.CONNECTED
                }
                "unauthorized" -> {
                    _state.value = WaState.DISCONNECTED
                    _error.value = "Session expired. Please log out and log in again."
                }
                else -> {
                    // any other status — show disconnected UI
                    _instanceId.value = r.instanceId
                    Prefs.setWaInstanceId(ctx, r.instanceId)
                    _state.value = WaState.DISCONNECTED
                }
            }
        }
    }

    /** Start (or restart) QR flow. */
    fun initQr() {
        pollJob?.cancel()
        _qrBase64.value = null
        _pairingCode.value = null
        _error.value = null
        val iid = _instanceId.value
        // Without an instance id there is nothing to fetch a QR for. Refresh status instead, and
        // the user has to start again.
        if (iid.isEmpty()) { checkStatus(); return }

        // The request itself is the poll job until the poller replaces it, so a later call cancels either.
        pollJob = viewModelScope.launch {
            _busy.value = true
            _qrBase64.value = ApiClient.waQr(ctx, iid)
            _busy.value = false
            // Poll every 20s and refresh the QR while not connected
            pollJob = viewModelScope.launch {
                while (true) {
                    // The wait comes first, so the first status check is 20 s after the QR is
                    // shown.
                    delay(20_000)
                    val st = ApiClient.waStatus(ctx, iid)
                    when (st.status) {
                        "connected" -> { onConnected(st.phone, st.name); return@launch }
                        "unauthorized" -> {
                            _qrBase64.value = null
                            _state.value = WaState.DISCONNECTED
                            _error.value = "Session expired. Please log out and log in again."
                            return@launch
                        }
                        else -> { _qrBase64.value = ApiClient.waQr(ctx, iid) }
                    }
                }
            }
        }
    }

    fun requestPairing(phone: String) {
        pollJob?.cancel()
        // Stored as typed, before the instance check, so resendPairing normalizes it again on each
        // retry.
        lastPairingPhone = phone
        _pairingCode.value = null
        _pairingExpiresAt.value = 0L
        _qrBase64.value = null
        _error.value = null
        val iid = _instanceId.value
        if (iid.isEmpty()) { checkStatus(); return }

        pollJob = viewModelScope.launch {
            _busy.value = true
            val r = ApiClient.waPairing(ctx, iid, ApiClient.normalizeMobile(phone))
            _busy.value = false
            if (r == null) {
                _error.value = "Failed to get pairing code. Check the number and try again."
                return@launch
            }
            _pairingCode.value = r.code
            // The server gives issuedAt and expiresIn in seconds, and this flow is in epoch
            // milliseconds. For example, issuedAt 1,700,000,000 plus expiresIn 60 gives
            // 1,700,000,060,000 ms.
            _pairingExpiresAt.value = (r.issuedAt + r.expiresIn) * 1000L
            // Poll every 3s for connection; if code expires without connect, increment fail count
            pollJob = viewModelScope.launch {
                while (true) {
                    // Expiry is checked before each wait, so the fail count goes up at most once
                    // per code. A status check can still run once just after expiry before the
                    // loop ends.
                    if (System.currentTimeMillis() >= _pairingExpiresAt.value) {
                        _pairingFailCount.value += 1
                        return@launch
                    }
                    delay(3_000)
                    val st = ApiClient.waStatus(ctx, iid)
                    when (st.status) {
                        "connected" -> { onConnected(st.phone, st.name); return@launch }
                        "unauthorized" -> {
                            _pairingCode.value = null
                            _pairingExpiresAt.value = 0L
                            _state.value = WaState.DISCONNECTED
                            _error.value = "Session expired. Please log out and log in again."
                            return@launch
                        }
                    }
                }
            }
        }
    }

    fun resendPairing() {
        // Does nothing if no pairing was ever requested.
        if (lastPairingPhone.isNotEmpty()) requestPairing(lastPairingPhone)
    }

    fun disconnect() {
        pollJob?.cancel()
        viewModelScope.launch {
            _busy.value = true
            ApiClient.waDisconnect(ctx)
            Prefs.clearWaConnection(ctx)
            _phone.value = ""; _waName.value = ""; _instanceId.value = ""
            _qrBase64.value = null; _pairingCode.value = null
            _pairingExpiresAt.value = 0L; _pairingFailCount.value = 0
            _busy.value = false
            // Fetch status again so a fresh instance id is loaded after the old one was cleared.
            checkStatus()
        }
    }

    private fun onConnected(phone: String, name: String) {
        // This cancels the poller that called it. Cancellation only takes effect at the next
        // suspension point, so the state updates below still run.
        pollJob?.cancel()
        _phone.value = phone; _waName.value = name
        Prefs.setWaConnected(ctx, phone, name)
        _qrBase64.value = null; _pairingCode.value = null
        _pairingExpiresAt.value = 0L; _pairingFailCount.value = 0
        _state.value = WaState.CONNECTED
    }

    override fun onCleared() { super.onCleared(); pollJob?.cancel() }
}
