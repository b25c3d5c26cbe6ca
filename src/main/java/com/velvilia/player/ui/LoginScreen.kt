/*
 * Draws the sign-in screen in two layouts and passes the typed username and password to the
 * caller's onLogin callback. LoginScreen holds the field state and the background animation. When
 * BuildConfig.IS_MOBILE is set, it hands that state and its setters to MobileLoginScreen and
 * returns; otherwise it lays out a wide card over drifting media icons. Both layouts use
 * loginFieldColors for their fields and LoginButton to submit, and both show the caller's message
 * as an error line under the fields. The caller supplies loading and message, and the button's
 * enabled state is derived from them and from the fields.
 */
package com.velvilia.player.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.BuildConfig

/**
 * Entry point for the sign-in screen. loading disables the button and changes its label, and a
 * non-null message is shown in red under the fields. onLogin receives the username and password
 * exactly as typed, without trimming.
 */
@Composable
fun LoginScreen(
  loading: Boolean,
  message: String?,
  onLogin: (String, String) -> Unit
) {
  // Both fields live here rather than in the layouts, so the mobile branch and the wide card read
  // and write the same state, and the submit lambdas read the current values when they run.
  var username by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  // The transition is created before the IS_MOBILE check, so it also exists on mobile builds,
  // where drift is never used.
  val backgroundTransition = rememberInfiniteTransition(label = "mediaBackground")
  // drift runs from -18 to 18 over 5200 ms and then back, because RepeatMode.Reverse is set, so
  // one full back-and-forth takes 10400 ms.
  val drift by backgroundTransition.animateFloat(
    initialValue = -18f,
    targetValue = 18f,
    animationSpec = infiniteRepeatable(animation = tween(5200), repeatMode = RepeatMode.Reverse),
    label = "drift"
  )
  // The early return keeps the wide layout from being composed on mobile builds. The last lambda
  // is the mobile submit action and reads the current username and password.
  if (BuildConfig.IS_MOBILE) {
    MobileLoginScreen(username, password, loading, message, { username = it }, { password = it }) { onLogin(username, password) }
    return
  }
  // The gradient radius is 1150 px here but 900 px in the mobile layout; in both it is centered on
  // the box by default.
  Box(
    Modifier
      .fillMaxSize()
      .background(
        Brush.radialGradient(listOf(Color(0xFF17392E), UrbeColors.DeepNight), radius = 1150f)
      )
  ) {
    // Icons passed -drift move opposite to those passed drift, so at drift 18 the first icon sits
    // at (98, 121.3) dp while the second sits at (272, 59.7) dp.
    FloatingMediaIcon(Icons.Default.FastRewind, 80, 115, drift)
    FloatingMediaIcon(Icons.Default.PlayArrow, 290, 66, -drift)
    FloatingMediaIcon(Icons.Default.LiveTv, 1030, 92, drift)
    FloatingMediaIcon(Icons.Default.FastForward, 1100, 450, -drift)
    FloatingMediaIcon(Icons.Default.PlayArrow, 180, 540, -drift)

    // The card takes 92% of the screen width but never more than 900 dp. On a 1280 dp wide screen,
    // 0.92 gives about 1178 dp, which the cap cuts to 900 dp, centered in that width.
    Row(
      Modifier
        .align(Alignment.Center)
        .fillMaxWidth(0.92f)
        .wrapContentWidth()
        .widthIn(max = 900.dp)
        .background(Color(0xE60A0F16), RoundedCornerShape(28.dp))
        .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(28.dp))
        .padding(22.dp),
      horizontalArrangement = Arrangement.spacedBy(20.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The text column has weight 1 and the form column has weight 0.85, so they share the width
      // in about a 54 to 46 ratio. In a 900 dp card, taking off 44 dp of padding and 20 dp of
      // spacing leaves 836 dp, or about 452 dp and 384 dp.
      Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Box(Modifier.size(58.dp).background(UrbeColors.Mint, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            Text("U", color = UrbeColors.Night, fontSize = 33.sp, fontWeight = FontWeight.Black)
          }
          Spacer(Modifier.width(13.dp))
          Text("URBE", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
          Text("TV", color = UrbeColors.Mint, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(28.dp))
        Text(
          "Todo lo que querés ver,\nen un solo lugar.",
          color = Color.White,
          fontSize = 36.sp,
          fontWeight = FontWeight.Black,
          lineHeight = 40.sp
        )
        Spacer(Modifier.height(13.dp))
        Text(
          "Ingresá con el usuario y contraseña que recibiste al activar tu cuenta.",
          color = Color(0xFFD0D8DF),
          fontSize = 14.sp,
          lineHeight = 20.sp
        )
      }

      Column(
        Modifier
          .weight(0.85f)
          .background(UrbeColors.Panel, RoundedCornerShape(20.dp))
          .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          "Iniciar sesión",
          color = Color.White,
          fontSize = 23.sp,
          fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(18.dp))

        // The label and leadingIcon slots are given empty lambdas, so the fields show no label or
        // icon.
        OutlinedTextField(
          value = username,
          onValueChange = { username = it },
          modifier = Modifier.fillMaxWidth(),
          label = {},
          leadingIcon = {},
          singleLine = true,
          colors = loginFieldColors()
        )

        Spacer(Modifier.height(12.dp))
        // PasswordVisualTransformation masks only what is drawn; password still holds the plain
        // text that goes to onLogin.
        OutlinedTextField(
          value = password,
          onValueChange = { password = it },
          modifier = Modifier.fillMaxWidth(),
          label = {},
          leadingIcon = {},
          singleLine = true,
          visualTransformation = PasswordVisualTransformation(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
          colors = loginFieldColors()
        )

        // Any non-null message adds the 10 dp spacer and the text line, even when the message is
        // an empty string.
        if (message != null) {
          Spacer(Modifier.height(10.dp))
          Text(message, color = UrbeColors.Danger, fontSize = 12.sp, lineHeight = 17.sp)
        }

        Spacer(Modifier.height(18.dp))
        // enabled is false while loading or while either field is blank. For example, a username
        // of only spaces counts as blank and keeps the button disabled.
        LoginButton(
          enabled = !loading && username.isNotBlank() && password.isNotBlank(),
          loading = loading,
          onClick = { onLogin(username, password) }
        )
      }
    }
  }
}

/**
 * Holds no state of its own: the field values come in as parameters, and edits go back through
 * onUsernameChange and onPasswordChange to the state in LoginScreen.
 */
@Composable
private fun MobileLoginScreen(
  username: String,
  password: String,
  loading: Boolean,
  message: String?,
  onUsernameChange: (String) -> Unit,
  onPasswordChange: (String) -> Unit,
  onLogin: () -> Unit
) {
  // The status bar, navigation bar and IME insets are applied as padding, so the open keyboard
  // pushes the content up instead of covering the fields.
  Box(
      Modifier
          .fillMaxSize()
          .background(Brush.radialGradient(listOf(Color(0xFF17392E), UrbeColors.DeepNight), radius = 900f))
          .statusBarsPadding()
          .navigationBarsPadding()
          .imePadding()
  ) {
    // verticalScroll lets the form scroll when the insets leave less height than the content
    // needs.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(58.dp).background(UrbeColors.Mint, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
          Text("U", color = UrbeColors.Night, fontSize = 33.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(13.dp))
        Text("URBE", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("TV", color = UrbeColors.Mint, fontSize = 30.sp, fontWeight = FontWeight.Black)
      }
      Spacer(Modifier.height(22.dp))
      Text("Ingresá a tu cuenta", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
      Spacer(Modifier.height(8.dp))
      Text("Tu TV, películas y series en el bolsillo.", color = Color(0xFFD0D8DF), fontSize = 15.sp, lineHeight = 21.sp)
      Spacer(Modifier.height(24.dp))

      Column(
          Modifier
              .fillMaxWidth()
              .background(Color(0xE60A0F16), RoundedCornerShape(24.dp))
              .border(1.dp, Color(0x3343E6A5), RoundedCornerShape(24.dp))
              .padding(18.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
      ) {
        OutlinedTextField(
            value = username,
            onValueChange = onUsernameChange,
            modifier = Modifier.fillMaxWidth(),
            label = {},
            leadingIcon = {},
            singleLine = true,
            colors = loginFieldColors()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = {},
            leadingIcon = {},
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = loginFieldColors()
        )
        if (message != null) {
          Spacer(Modifier.height(10.dp))
          Text(message, color = UrbeColors.Danger, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Spacer(Modifier.height(18.dp))
        // Uses the same enabled rule as the wide layout; onLogin here takes no arguments because
        // the caller's lambda reads the current state itself.
        LoginButton(enabled = !loading && username.isNotBlank() && password.isNotBlank(), loading = loading, onClick = onLogin)
      }
    }
  }
}

@Composable
private fun loginFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = UrbeColors.Mint,
    focusedBorderColor = UrbeColors.Mint,
    unfocusedBorderColor = Color(0xFF65717F),
    focusedLeadingIconColor = UrbeColors.Mint,
    unfocusedLeadingIconColor = UrbeColors.Muted,
    focusedLabelColor = UrbeColors.Mint,
    unfocusedLabelColor = UrbeColors.Muted
)

/**
 * x and y are a base position in dp, offset by drift on x and by 35% of drift on y. With drift
 * ranging over ±18, each icon moves 36 dp across and about 12.6 dp up and down.
 */
@Composable
private fun FloatingMediaIcon(vector: ImageVector, x: Int, y: Int, drift: Float) {
  // Alpha 0.13 applies to the whole circle, icon included, so the icons stay faint behind the
  // card.
  Box(
    Modifier
      .offset(x = (x + drift).dp, y = (y + drift * 0.35f).dp)
      .size(72.dp)
      .alpha(0.13f)
      .background(UrbeColors.Mint, CircleShape),
    contentAlignment = Alignment.Center
  ) { Icon(vector, contentDescription = null, modifier = Modifier.size(38.dp), tint = UrbeColors.Night) }
}

@Composable
private fun LoginButton(enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
  // focused is kept per button instance and only affects the background color. A focused, enabled
  // button turns white, and a disabled button stays gray whatever its focus.
  var focused by remember { mutableStateOf(false) }
  // onFocusChanged comes before clickable so that it observes the focus of the clickable's focus
  // node; with clickable disabled, onClick does not fire.
  Row(
    Modifier
      .fillMaxWidth()
      .height(50.dp)
      .background(
        if (!enabled) Color(0xFF384148) else if (focused) Color.White else UrbeColors.Mint,
        RoundedCornerShape(12.dp)
      )
      .onFocusChanged { focused = it.isFocused }
      .clickable(enabled = enabled, onClick = onClick),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Center
  ) {
    // The label changes with the enabled state, so a disabled button reads as a prompt to fill the
    // fields rather than as a dead control, or tells that the sign-in is under way.
    if (!enabled) {
      Text(if (loading) "Ingresando..." else "Completá tus datos", color = Color(0xFF9FA8B1), fontWeight = FontWeight.Bold)
    } else {
      Icon(Icons.Default.PlayArrow, contentDescription = null, tint = UrbeColors.Night)
      Spacer(Modifier.width(7.dp))
      Text("Ingresar", color = UrbeColors.Night, fontWeight = FontWeight.Bold)
    }
  }
}
