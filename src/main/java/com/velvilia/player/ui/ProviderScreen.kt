/*
 * Renders a two-column provider setup screen. The left column holds headings and, when a session
 * exists, a summary card; the right panel holds server, username and password fields plus action
 * buttons. On first composition it reads the saved session from ProviderStore and prefills the
 * fields. The loading, error, credentials-error and saved-session values are kept as MutableState
 * holders, so the same holders are read here and handed to the ConnectProvider block launched by
 * the connect button. Disconnecting clears the store, launches the catalog and library cleanup
 * blocks, and reports null through onProviderChanged.
 */
package com.velvilia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvilia.player.data.CatalogRepository
import com.velvilia.player.data.LibraryRepository
import com.velvilia.player.data.ProviderCredentials
import com.velvilia.player.data.ProviderSession
import com.velvilia.player.data.ProviderStore
import com.velvilia.player.data.XtreamClient
import kotlinx.coroutines.launch

/**
 * Shared palette for this screen. Night doubles as the content color on the buttons, and Danger
 * marks both the disconnect button and credential error text.
 */
private val Night = Color(0xFF05070B)
private val Panel = Color(0xFF0C1119)
private val Mint = Color(0xFF43E6A5)
private val Muted = Color(0xFF9AA6B2)
private val Danger = Color(0xFFFF7878)

/**
 * The default onProviderChanged does nothing, so callers that don't need session updates can omit
 * it.
 */
@Composable
fun ProviderScreen(onProviderChanged: (ProviderSession?) -> Unit = {}) {
    val context = LocalContext.current
    // Each remember keeps one instance of the store, client and repositories across
    // recompositions, so the connect and disconnect handlers use the same objects the screen was
    // built with.
    val store = remember { ProviderStore(context) }
    val client = remember { XtreamClient() }
    val repository = remember { CatalogRepository(context) }
    val libraryRepository = remember { LibraryRepository(context) }
    val scope = rememberCoroutineScope()
    // The MutableState object is kept apart from its delegated var because the object itself is
    // passed to ConnectProvider, which can then write the session back into this screen's state.
    val savedSessionState = remember { mutableStateOf<ProviderSession?>(null) }
    var savedSession by savedSessionState
    var server by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Same split as savedSessionState: loadingState, errorState and credentialsErrorState are
    // handed to the connect coroutine, while the delegated vars drive this composition.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val credentialsErrorState = remember { mutableStateOf(false) }
    var credentialsError by credentialsErrorState

    // The Unit key runs this once per entry into composition. A null result from store.load()
    // leaves the fields at their empty defaults, and a session overwrites whatever was typed
    // before the load finished.
    LaunchedEffect(Unit) {
        savedSession = store.load()
        savedSession?.let {
            server = it.credentials.serverUrl
            username = it.credentials.username
            password = it.credentials.password
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF173238), Night), radius = 1050f))
            .padding(horizontal = 52.dp, vertical = 38.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(54.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(0.9f).padding(top = 28.dp)) {
                Text(
                    "MI VELVILIA",
                    color = Mint,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 2.sp,
                )
                Spacer(Modifier.height(13.dp))
                // The heading and intro text switch on savedSession, so they change as soon as a
                // connect or disconnect updates that state.
                Text(
                    if (savedSession == null) "Prepará este\ndispositivo." else "Cuenta y\ndispositivo.",
                    color = Color.White,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 45.sp,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    if (savedSession == null)
                        "Esta compilación conserva el acceso técnico para conectar el catálogo mientras construimos el login comercial."
                    else "Revisá el estado de la cuenta y administrá temporalmente la conexión del proveedor.",
                    color = Color(0xFFD0D7DE),
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
                // The session card appears only while a session is held, below a 28dp gap.
                savedSession?.let {
                    Spacer(Modifier.height(28.dp))
                    SessionCard(it)
                }
            }
            // Only this right panel scrolls; the left column stays fixed. The weights 0.9 and 1.1
            // split the row width 45% to 55%.
            Column(
                Modifier
                    .weight(1.1f)
                    .verticalScroll(rememberScrollState())
                    .background(Panel, RoundedCornerShape(22.dp))
                    .border(1.dp, Color(0x22FFFFFF), RoundedCornerShape(22.dp))
                    .padding(28.dp),
            ) {
                Text(
                    if (savedSession == null) "Configuración técnica" else "Acceso técnico temporal",
                    color = Color.White,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    "Este bloque desaparecerá cuando el panel propio entregue la sesión a la app.",
                    color = Muted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(22.dp))
                ProviderField(
                    server,
                    { server = it },
                    "Servidor",
                    "http://servidor:puerto",
                    icon = { Icon(Icons.Filled.Dns, null, tint = Mint) },
                )
                Spacer(Modifier.height(14.dp))
                ProviderField(
                    username,
                    { username = it },
                    "Usuario",
                    "Tu usuario",
                    icon = { Icon(Icons.Filled.Person, null, tint = Mint) },
                )
                Spacer(Modifier.height(14.dp))
                ProviderField(
                    password,
                    { password = it },
                    "Contraseña",
                    "Tu contraseña",
                    password = true,
                    icon = { Icon(Icons.Filled.Lock, null, tint = Mint) },
                )
                // One error slot carries both failures and status notes. credentialsError picks
                // the color: Danger for a failure, Mint for a note such as the disconnect
                // confirmation.
                error?.let {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        it,
                        color = if (credentialsError) Danger else Mint,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                Spacer(Modifier.height(20.dp))
                // While loading, the button is disabled and shows a spinner, which blocks a second
                // connect from starting before the first finishes.
                TvActionButton(
                    label = if (loading) "Comprobando..." else "Conectar proveedor",
                    enabled = !loading,
                    loading = loading,
                    onClick = {
                        val credentials = ProviderCredentials(server.trim(), username.trim(), password)
                        if (credentials.serverUrl.isNotBlank() && credentials.username.isNotBlank() && credentials.password.isNotBlank()) {
                            // Guarded by the non-blank server, username and password check.
                            scope.launch(
                                block = ConnectProvider(
                                    loadingState, errorState, client, credentials, repository,
                                    libraryRepository, store, onProviderChanged, savedSessionState, credentialsErrorState,
                                )
                            )
                        } else {
                            // Any blank field stops the connect before any coroutine starts and
                            // flags the message as an error.
                            credentialsError = true
                            error = "Completa servidor, usuario y contraseña."
                        }
                    },
                )
                // Disconnect is offered only while a session is held.
                if (savedSession != null) {
                    Spacer(Modifier.height(12.dp))
                    // store.clear() runs at once, while the catalog and library cleanup run as two
                    // separate coroutines that the handler does not wait for. The UI is reset
                    // right away: the password is emptied, but server and username stay filled for
                    // the next connect.
                    TvActionButton(
                        label = "Desconectar",
                        danger = true,
                        onClick = {
                            store.clear()
                            scope.launch(block = ClearCatalogCache(repository))
                            scope.launch(block = ClearLibrary(libraryRepository))
                            savedSession = null
                            onProviderChanged(null)
                            password = ""
                            error = "Proveedor eliminado de este dispositivo."
                            credentialsError = false
                        },
                    )
                }
            }
        }
    }
}

/**
 * Single-line field. The password flag both masks the text and switches the keyboard to Password;
 * every other field gets the Uri keyboard, the username field included.
 */
@Composable
private fun ProviderField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    password: Boolean = false,
    icon: @Composable () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = Muted) },
        leadingIcon = icon,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Uri),
    )
}

/**
 * Focus-aware button for remote navigation. The focused flag is local state updated from
 * onFocusChanged.
 */
@Composable
private fun TvActionButton(
    label: String,
    enabled: Boolean = true,
    loading: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // onFocusChanged sits before clickable in the chain so it sees the focus state of the focus
    // target that clickable adds.
    var focused by remember { mutableStateOf(false) }
    // The first matching case wins: disabled, then focused, then danger. For example, a focused
    // disconnect button gets a white background, not the dark red one.
    val background = when {
        !enabled -> Color(0xFF384148)
        focused -> Color.White
        danger -> Color(0xFF391C22)
        else -> Mint
    }
    // Content is Night in every case except an unfocused danger button, which uses Danger text on
    // its dark red fill.
    val content = when {
        focused -> Night
        danger -> Danger
        else -> Night
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(background, RoundedCornerShape(13.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner replaces the icon only while loading; the label and its 10dp spacer stay in
        // place.
        if (loading) {
            CircularProgressIndicator(
                Modifier.width(22.dp),
                color = content,
                strokeWidth = 3.dp,
            )
        } else {
            Icon(
                if (danger) Icons.Filled.PowerSettingsNew else Icons.Filled.CheckCircle,
                null,
                tint = content,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(label, color = content, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Summary card for the held session. The lines for connection count and expiration appear only
 * when those values are available.
 */
@Composable
private fun SessionCard(session: ProviderSession) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF10231F), RoundedCornerShape(16.dp))
            .border(1.dp, Color(0x5543E6A5), RoundedCornerShape(16.dp))
            .padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, null, tint = Mint)
            Spacer(Modifier.width(9.dp))
            Text("Cuenta activa", color = Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(11.dp))
        Text(session.credentials.serverUrl, color = Muted, fontSize = 12.sp)
        Text("Usuario: ${session.credentials.username}", color = Color.White, fontSize = 13.sp)
        session.maxConnections?.let { Text("Conexiones permitidas: $it", color = Muted, fontSize = 12.sp) }
        // Nothing is shown when expirationLabel returns null, which happens for missing,
        // non-numeric or non-positive values.
        expirationLabel(session.expirationDate)?.let { value ->
            Spacer(Modifier.height(5.dp))
            Text(value, color = Mint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Reads raw as Unix seconds and counts whole days left, truncating toward zero and clamping to 0
 * once expiry has passed. For example, an expiry 2.5 days ahead gives 216,000,000 ms / 86,400,000
 * = 2, shown as "2 días restantes", and a past date shows "0 días restantes".
 */
private fun expirationLabel(raw: String?): String? {
    val seconds = raw?.toLongOrNull() ?: return null
    if (seconds <= 0) return null
    val now = System.currentTimeMillis()
    val expires = seconds * 1000L
    val days = ((expires - now) / 86_400_000L).coerceAtLeast(0)
    return if (days == 1L) "1 día restante" else "$days días restantes"
}

/**
 * Maps an exception message to Spanish text, and the first match wins. A message containing "HTTP
 * 403" becomes the rejected-credentials text, and any other non-blank message is shown as is. A
 * null message becomes empty through orEmpty and falls to the generic text.
 */
internal fun Throwable.readableConnectionError(): String {
    val source = message.orEmpty()
    return when {
        source.contains("Unable to resolve host", ignoreCase = true) ->
            "No se encontró el servidor. Revisa la dirección o la conexión a internet."
        source.contains("timeout", ignoreCase = true) ->
            "El servidor tardó demasiado en responder."
        source.contains("HTTP 401", ignoreCase = true) || source.contains("HTTP 403", ignoreCase = true) ->
            "El servidor rechazó las credenciales."
        source.isNotBlank() -> source
        else -> "No fue posible conectar con el proveedor."
    }
}
