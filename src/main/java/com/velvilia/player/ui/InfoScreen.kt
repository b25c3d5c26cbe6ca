/*
 * Draws an account information screen from an account and a parental state: two rows of read-only
 * tiles above a row of focus-aware action tiles, plus a dialog for turning a kids profile on or
 * off and changing its PIN. Each parental action goes out through a caller callback that returns
 * null on success or a message to show, and the dialog prints any message under its fields.
 * InfoScreen holds whether the dialog is open. The dialog keeps its own field state only while it
 * is shown, so each reopen starts with empty fields. formatExpiry rewrites the expiry string into
 * day-first order for the days-remaining tile.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import com.velvilia.player.data.ParentalState
import com.velvilia.player.data.UrbeAccount
import com.velvilia.player.data.ViewingProfile

/**
 * Composes the tiles from the given account and parental state, and wraps the enable and disable
 * callbacks so a successful result also closes the kids dialog. Logout is handed straight to its
 * tile.
 */
@Composable
fun InfoScreen(
    account: UrbeAccount,
    parentalState: ParentalState,
    onEnableKids: (String) -> String?,
    onDisableKids: (String) -> String?,
    onChangeKidsPin: (String, String) -> String?,
    @Suppress("UNUSED_PARAMETER") onSwitchProfile: (ViewingProfile, String) -> String,
    onLogout: () -> Unit
) {
    // Only the kids-management tile sets this to true. Dismissing, cancelling, or a successful
    // enable or disable sets it back to false, which removes the dialog from composition and drops
    // its remembered PINs and error.
    var showKids by remember { mutableStateOf(false) }
    // The radial gradient is drawn before the padding, so it covers the full screen and not only
    // the inset content.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF17382F), UrbeColors.Night), radius = 1_100f))
            .padding(horizontal = 42.dp, vertical = 30.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Text("MI VELVILIA", color = UrbeColors.Mint, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.8.sp)
            Spacer(Modifier.height(7.dp))
            Text("Información de la cuenta", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                // Each tile in a row gets weight 1f, so the three tiles split whatever width is
                // left after the two 15 dp gaps equally.
                InfoTile(
                    icon = Icons.Default.Person,
                    label = "Nombre de usuario",
                    value = account.displayName,
                    detail = "@${account.username}",
                    modifier = Modifier.weight(1f)
                )
                // The value is the active profile's label, and the detail line switches on
                // kidsEnabled, so this tile reflects the parental state passed in on each
                // recomposition.
                InfoTile(
                    icon = Icons.Default.Lock,
                    label = "Perfil",
                    value = parentalState.activeProfile.label,
                    detail = if (parentalState.kidsEnabled) "Kids activado" else "Activo por VelviLia",
                    modifier = Modifier.weight(1f)
                )
                InfoTile(
                    icon = Icons.Default.Info,
                    label = "Versión",
                    value = "1.0.0",
                    detail = "VelviLia",
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(15.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                // daysRemaining is printed as given. The expiry string goes through formatExpiry,
                // so a value starting "YYYY-MM-DD" is shown as "DD/MM/YYYY".
                InfoTile(
                    icon = Icons.Default.CalendarMonth,
                    label = "Días restantes",
                    value = account.daysRemaining.toString(),
                    detail = "Vence ${formatExpiry(account.expiresAt)}",
                    modifier = Modifier.weight(1f)
                )
                // ifBlank swaps an empty or whitespace-only plan name or status for fixed
                // placeholder text, so the tile never shows an empty line.
                InfoTile(
                    icon = Icons.Default.Info,
                    label = "Plan",
                    value = account.planName.ifBlank { "-------" },
                    detail = account.status.ifBlank { "Activo" },
                    modifier = Modifier.weight(1f)
                )
                InfoTile(
                    icon = Icons.Default.Devices,
                    label = "Dispositivos permitidos",
                    value = account.maxDevices.toString(),
                    detail = "${account.maxDevices} en simultáneo",
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(21.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(15.dp)) {
                // Only sets showKids; the dialog appears on the next recomposition.
                InfoActionTile(
                    icon = Icons.Default.Lock,
                    title = "Administrar",
                    subtitle = "VelviLia Kids",
                    danger = false,
                    modifier = Modifier.weight(1f),
                    onClick = { showKids = true }
                )
                InfoActionTile(
                    icon = Icons.Default.SupportAgent,
                    title = "Contactar",
                    subtitle = "soporte/admin",
                    danger = false,
                    modifier = Modifier.weight(1f),
                    onClick = { }
                )
                InfoActionTile(
                    icon = Icons.Default.Logout,
                    title = "Cerrar sesión",
                    subtitle = "Desvincular este dispositivo",
                    danger = true,
                    modifier = Modifier.weight(1f),
                    onClick = onLogout
                )
            }
        }
        // The dialog closes itself once enabling or disabling succeeds (no error message returned).
        if (showKids) KidsManagementDialog(
            parentalState,
            { showKids = false },
            {
                // A non-null error message passes through unchanged, so the dialog stays open to
                // show it. Only a null result falls to `run`, which closes the dialog and still
                // hands null back.
                onEnableKids(it) ?: run {
                    showKids = false
                    null
                }
            },
            {
                // Same rule as enabling: a null result closes the dialog, and any message is
                // returned so the dialog can display it.
                onDisableKids(it) ?: run {
                    showKids = false
                    null
                }
            },
            onChangeKidsPin
        )
    }
}

/**
 * Shows an icon badge beside a label, value and detail at a fixed 126 dp height. The caller's
 * modifier comes first in the chain, so the Row weight is applied before the height, background
 * and border.
 */
@Composable
private fun InfoTile(
    icon: ImageVector,
    label: String,
    value: String,
    detail: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier
            .height(126.dp)
            .background(UrbeColors.Panel.copy(alpha = 0.94f), RoundedCornerShape(19.dp))
            .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(19.dp))
            .padding(horizontal = 19.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(46.dp).background(UrbeColors.MintDark, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = UrbeColors.Mint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(15.dp))
        Column {
            Text(label, color = UrbeColors.Muted, fontSize = 12.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // Only the value line ends with an ellipsis when too long. The label and detail are
            // limited to one line but keep the default overflow.
            Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(detail, color = UrbeColors.Mint, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * A clickable tile whose background, border, icon and text colours all switch on a local focus
 * flag, for D-pad navigation.
 */
@Composable
private fun InfoActionTile(
    icon: ImageVector,
    title: String,
    subtitle: String,
    danger: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier
            .height(106.dp)
            .background(if (focused) Color.White else UrbeColors.Panel.copy(alpha = 0.94f), RoundedCornerShape(18.dp))
            .border(1.dp, if (focused) Color.White else UrbeColors.Stroke, RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 19.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Focus takes precedence over danger. A focused logout tile tints its icon dark to stand
        // out on the white background, and an unfocused one uses the danger colour.
        Icon(
            icon,
            null,
            tint = if (focused) UrbeColors.Night else if (danger) UrbeColors.Danger else UrbeColors.Mint,
            modifier = Modifier.size(29.dp)
        )
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = if (focused) UrbeColors.Night else Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(subtitle, color = if (focused) Color(0xFF4A5560) else UrbeColors.Muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Each parental action passes its result into error, where null means success. Enable and disable
 * rely on the caller to close the dialog. A PIN change instead resets the dialog's own fields and
 * keeps it open.
 */
@Composable
private fun KidsManagementDialog(
    state: ParentalState,
    onDismiss: () -> Unit,
    onEnable: (String) -> String?,
    onDisable: (String) -> String?,
    onChange: (String, String) -> String?
) {
    // pin holds the new PIN both when creating one (kids off) and when replacing one (editor on).
    // currentPin is read only while kids are on.
    var pin by remember { mutableStateOf("") }
    var currentPin by remember { mutableStateOf("") }
    // Makes changing the PIN a two-press flow. The first press of the primary button only reveals
    // the new-PIN field; the second press submits.
    var editor by remember { mutableStateOf(false) }
    // Holds the last message returned by a callback. It is cleared when the editor opens and
    // replaced on every submit.
    var error by remember { mutableStateOf<String?>(null) }

    // Pressing back or tapping outside calls the same onDismiss as the Cancelar button.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(530.dp)
                .background(Color(0xF20C1119), RoundedCornerShape(24.dp))
                .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(24.dp))
                .padding(25.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Administrar VelviLia Kids", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(
                if (state.kidsEnabled) "El perfil infantil está activo. Para desactivarlo o cambiar el PIN, ingresá el PIN actual." else "Activá un perfil infantil con contenido filtrado. Para salir de Kids luego se pedirá este PIN.",
                color = UrbeColors.Muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(18.dp))
            // With kids on, the current-PIN field is always shown and the new-PIN field appears
            // only in editor mode. With kids off, a single field creates the PIN.
            if (state.kidsEnabled) {
                PinField(currentPin, "PIN actual") { currentPin = it }
                if (editor) {
                    Spacer(Modifier.height(12.dp))
                    PinField(pin, "PIN nuevo") { pin = it }
                }
            } else {
                PinField(pin, "Crear PIN parental") { pin = it }
            }
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = UrbeColors.Danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DialogButton("Cancelar", false, onDismiss)
                if (!state.kidsEnabled) {
                    DialogButton("Activar", true) {
                        // On success, the wrapper in InfoScreen closes the dialog, so the stored
                        // null is never shown.
                        error = onEnable(pin)
                    }
                } else {
                    DialogButton(if (editor) "Guardar PIN" else "Cambiar PIN", true) {
                        if (!editor) {
                            editor = true
                            error = null
                        } else {
                            // onChange is passed in unwrapped, so success keeps the dialog open.
                            // Clearing both fields and leaving the editor returns it to the
                            // "Cambiar PIN" state.
                            error = onChange(currentPin, pin)
                            if (error == null) {
                                editor = false
                                currentPin = ""
                                pin = ""
                            }
                        }
                    }
                    // Disabling checks the current PIN, never the new-PIN field, even while the
                    // editor is open.
                    DialogButton("Desactivar", false) { error = onDisable(currentPin) }
                }
            }
        }
    }
}

/**
 * A masked single-line field for PIN entry.
 */
@Composable
internal fun PinField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        // Digits only, at most 8 of them.
        onValueChange = { onChange(it.filter(Char::isDigit).take(8)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = UrbeColors.Mint,
            unfocusedBorderColor = UrbeColors.Stroke,
            focusedLabelColor = UrbeColors.Mint,
            unfocusedLabelColor = UrbeColors.Muted,
            cursorColor = UrbeColors.Mint
        )
    )
}

/**
 * A focusable text button. Its colours depend on whether it is primary and on a local focus flag,
 * and focus is tracked through the same modifier order as InfoActionTile.
 */
@Composable
internal fun DialogButton(label: String, primary: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .height(48.dp)
            .background(if (primary || focused) UrbeColors.Mint else Color(0xFF151B24), RoundedCornerShape(12.dp))
            .border(1.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (primary || focused) UrbeColors.Night else Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Works on the first ten characters only, so any time part after the date is ignored. If those
 * characters split on "-" into exactly three parts, they are reordered day, month, year with "/";
 * otherwise the ten characters are returned unchanged.
 */
private fun formatExpiry(value: String): String {
    val parts = value.take(10).split("-")
    return if (parts.size == 3) "${parts[2]}/${parts[1]}/${parts[0]}" else value.take(10)
}
