/*
 * Shared Compose pieces and text formatters for the app's screens: an avatar that shows decoded
 * photo bytes or falls back to a name-based gradient with an initial, a stroke-drawn group icon,
 * delivery ticks with spoken labels, and notices and error text that draw nothing when hidden or
 * empty. It also holds page scaffolding, text fields and a pill label. The time helpers all use
 * the device default zone, read on each call, so listTime, dayOf and dayLabel agree on which day
 * is today. The size and duration formatters pass Locale.ROOT, so digits and the decimal point do
 * not change with the user's locale.
 */
package org.zalnonix.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import mytg.api.v1.Api
import org.zalnonix.app.R
import org.zalnonix.app.ui.theme.Avatars

@Composable
fun Avatar(name: String, bytes: ByteArray?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the array reference, so decoding runs again only when a different array arrives. A
    // null or empty array, or bytes that BitmapFactory cannot decode, leave photo null and lead to
    // the gradient fallback.
    val photo =
        remember(bytes) { bytes?.takeIf { it.isNotEmpty() }?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap()
        } }
    if (photo != null) {
        Image(
            bitmap = photo,
            contentDescription = null,
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // Returning here keeps the gradient circle from also being drawn under the photo.
        return
    }
    val (from, to) = Avatars.gradient(name)
    Box(
        modifier.size(size).clip(CircleShape).background(Brush.verticalGradient(listOf(from, to))),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is sized at 40% of the diameter, so a 40.dp avatar gets a 16.sp letter.
        Text(Avatars.initial(name), color = Color.White, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold)
    }
}

// Two-person group glyph drawn with strokes.
@Composable
fun GroupGlyph(color: Color, iconSize: Dp = 16.dp) {
    Canvas(Modifier.size(iconSize)) {
        // Every coordinate is a fraction of the width, and the canvas is square, so the glyph
        // scales with iconSize. At 16.dp the stroke is 1.6.dp.
        val u = size.width
        val line = Stroke(width = u * 0.1f)
        // Front figure: head on top, shoulders below.
        drawCircle(color, u * 0.17f, Offset(u * 0.36f, u * 0.32f), style = line)
        // Angles run clockwise from the 3 o'clock position. Starting at 180° and sweeping 180°
        // traces the top half of the oval, which forms the shoulders. The rear figure uses 200° to
        // 340°, a narrower arc.
        drawArc(
            color, 180f, 180f, false, Offset(u * 0.08f, u * 0.58f), Size(u * 0.56f, u * 0.6f), style = line,
        )
        // Rear figure, behind and to the right.
        drawCircle(color, u * 0.13f, Offset(u * 0.72f, u * 0.36f), style = line)
        drawArc(
            color, 200f, 140f, false, Offset(u * 0.52f, u * 0.6f), Size(u * 0.44f, u * 0.5f), style = line,
        )
    }
}

// Delivery status: ⋯ sending, ✓ sent, ✓✓ read.
@Composable
fun StatusTicks(status: Api.MessageStatus, color: Color, modifier: Modifier = Modifier) {
    // The else branch leaves the composable before stringResource is called, so unknown statuses
    // add no text and no semantics.
    val (symbol, announce) =
        when (status) {
            Api.MessageStatus.STATUS_SENDING -> "⋯" to R.string.status_sending
            Api.MessageStatus.STATUS_SENT -> "✓" to R.string.status_sent
            Api.MessageStatus.STATUS_READ -> "✓✓" to R.string.status_read
            else -> return // other states draw nothing
        }
    // The screen reader announces this label in place of the tick symbols.
    val label = stringResource(announce)
    Text(
        symbol,
        modifier.semantics { contentDescription = label },
        color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

// Device time zone for all wall-clock formatting.
private fun zone(): ZoneId = ZoneId.systemDefault()

// Chat-list time: "HH:mm" for today, otherwise "yyyy/M/d".
fun listTime(ms: Long): String {
    val t = Instant.ofEpochMilli(ms).atZone(zone())
    // The date is compared in one zone. A message from 23:50 on the previous day therefore shows a
    // date, not a clock time.
    return if (t.toLocalDate() == LocalDate.now(zone())) {
        t.format(DateTimeFormatter.ofPattern("HH:mm"))
    } else {
        // M and d are not zero-padded, so single-digit months and days stay one digit wide.
        t.format(DateTimeFormatter.ofPattern("yyyy/M/d"))
    }
}

// "14:02" for a bubble.
fun clockTime(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(zone()).format(DateTimeFormatter.ofPattern("HH:mm"))

// Calendar day for date-separator grouping.
fun dayOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate()

// Date-separator label for a calendar day: relative word for today and
// yesterday, otherwise the locale's medium date.
@Composable
fun dayLabel(d: LocalDate): String {
    val today = LocalDate.now(zone())
    // when compares by LocalDate equality. Only exact matches with today or the day before get the
    // relative words. Future days fall through to the formatted date.
    return when (d) {
        today -> stringResource(R.string.today)
        today.minusDays(1) -> stringResource(R.string.yesterday)
        else -> d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}

// Byte count as "103.8 KB"-style text (1024-based, one decimal above a kilobyte).
fun sizeText(n: Long): String =
    when {
        // The thresholds are exclusive. 1023 gives "1023 B", while 1024 gives "1.0 KB".
        n < 1024 -> "$n B"
        // Example: 106291 / 1024.0 = 103.799…, which prints as "103.8 KB". 1048576 moves to the MB
        // branch as "1.0 MB".
        n < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f KB", n / 1024.0)
        else -> String.format(Locale.ROOT, "%.1f MB", n / (1024.0 * 1024.0))
    }

// Minutes:seconds text ("1:07") from milliseconds, rounded to the nearest second.
fun durationText(ms: Int): String {
    // Adding 500 before integer division rounds half up. 66600 ms becomes 67 s, shown as "1:07".
    // 499 ms rounds down to "0:00".
    val sec = (ms + 500) / 1000
    return "%d:%02d".format(Locale.ROOT, sec / 60, sec % 60)
}

@Composable
fun InsecureStoreNotice(show: Boolean) {
    // When show is false, the composable emits nothing and takes no space.
    if (!show) return
    Text(
        stringResource(R.string.insecure_store),
        Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("main.insecureStore"),
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
fun DeviceAlertNotice(text: String, onDismiss: () -> Unit) {
    // An empty text hides the whole row, including the close button.
    if (text.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("main.deviceAlert"),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets long alert text wrap while the close button keeps its width.
        Text(text, Modifier.weight(1f).testTag("main.deviceAlertText"), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = onDismiss, Modifier.testTag("main.deviceAlertClose"), content = WidgetSlots.closeLabel)
    }
}

@Composable
fun SubPageHeader(title: String, trailing: @Composable () -> Unit = WidgetSlots.emptyContent) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Title(title)
        // The weighted spacer pushes the trailing content to the far end of the row.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

@Composable
fun PageColumn(content: @Composable ColumnScope.() -> Unit) {
    // Safe-drawing and IME insets are applied outside the scroll, so content scrolls within the
    // area not covered by system bars or the keyboard. The 24.dp padding comes after
    // verticalScroll, so it scrolls with the content.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
}

@Composable
fun ErrorText(tag: String, text: String) {
    // An empty message renders nothing, so callers can pass an error string unconditionally.
    if (text.isEmpty()) return
    Text(text, Modifier.fillMaxWidth().testTag(tag), color = MaterialTheme.colorScheme.error)
}

@Composable
fun SecretField(tag: String, value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean = true) {
    // The value is masked on screen and a password keyboard is requested. Autocorrect is off, so
    // suggestions do not alter what is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        enabled = enabled,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        singleLine = true,
    )
}

@Composable
fun PlainField(tag: String, value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
    )
}

@Composable
fun Pill(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
