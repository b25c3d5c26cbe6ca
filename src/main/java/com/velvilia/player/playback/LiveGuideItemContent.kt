/*
 * Renders one row of the live channel guide inside a lazy list: it is built with the item list,
 * the guide cursor index, the currently playing index and a time offset, then invoked once per row
 * index. Each row shows a zero-padded channel number, the item title and two program texts from
 * guideProgram. Its colours depend on whether the row is the guide cursor, the playing channel, or
 * neither.
 */
package com.velvilia.player.playback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.velvilia.player.ui.UrbeColors

internal class LiveGuideItemContent(
    private val items: List<PlaybackItem>,
    private val guideIndex: Int,
    private val currentIndex: Int,
    private val timeOffset: Int
) {
    /**
     * The index must lie within items, since items[index] is read without a bounds check.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row can be both selected and active. Selected wins for the background and text
        // colours, and the mint border only appears when the row is active but not selected.
        val selected = index == guideIndex
        val active = index == currentIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(
                    when {
                        selected -> Color.White
                        active -> UrbeColors.MintDark
                        else -> Color(0xFF10151C)
                    },
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.dp,
                    if (active && !selected) PlayerMint.copy(alpha = 0.45f) else Color(0x22FFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Shows a one-based number padded to two digits: index 0 shows "01", index 9 shows
            // "10", and index 99 shows "100" because padStart never truncates.
            Text(
                text = (index + 1).toString().padStart(2, '0'),
                color = if (selected) PlayerNight else PlayerMint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.width(38.dp)
            )
            // The title takes all the width left after the fixed 38, 250 and 220 dp columns and is
            // limited to one line.
            Text(
                text = item.title,
                color = if (selected) PlayerNight else Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // Both program columns come from guideProgram with the same item and offset and differ
            // only in the boolean flag.
            Text(
                text = guideProgram(item, timeOffset, true),
                color = if (selected) Color(0xFF4A5560) else PlayerMuted,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.width(250.dp)
            )
            Text(
                text = guideProgram(item, timeOffset, false),
                color = if (selected) Color(0xFF4A5560) else PlayerMuted.copy(alpha = 0.75f),
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.width(220.dp)
            )
        }
    }
}
