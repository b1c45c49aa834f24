/*
 * Draws a compact status strip for a simulated patient: on the left, the affect's emoji, a fixed
 * caption and the affect's display name tinted in its own color; on the right, eight thin vertical
 * bars. While isSpeaking is true, each bar's height is driven by its own endlessly reversing
 * animation, all taken from one shared infinite transition, so the bars pulse out of step. While
 * isSpeaking is false, each bar holds a remembered factor of 0.25 and is drawn in a faded color.
 * Both inputs come from the caller, and the composable keeps no state beyond each bar's animation
 * or remembered value.
 */
package com.example.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.PatientAffect

@Composable
fun OsceAudioWaveformVisualizer(
    isSpeaking: Boolean,
    affect: PatientAffect,
    modifier: Modifier = Modifier
) {
    // One transition serves all eight bars, but a bar registers its animation on it only while
    // isSpeaking is true.
    val infiniteTransition = rememberInfiniteTransition(label = "waveform")

    // The test tag lets UI tests find this strip, and the 0.6 alpha lets the background show
    // through the surface variant color.
    Surface(
        modifier = modifier.testTag("osce_audio_waveform_surface"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    ) {
        // SpaceBetween pushes the affect block to the start edge and the bar group to the end
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left side: patient affect
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(text = affect.emoji, fontSize = 20.sp)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "Patient Affect",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The tint comes from the affect value itself, so each affect is shown in its
                    // own color.
                    Text(
                        text = affect.displayName,
                        style = MaterialTheme.typography.labelMedium,
                        color = Color(affect.colorHex),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Right side: sound wave bars
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.height(28.dp)
            ) {
                // Variable heights to simulate waveform dynamics
                listOf(12, 22, 16, 28, 20, 24, 14, 26).forEachIndexed { i, baseHeight ->
                    val animatedFactor by if (isSpeaking) {
                        // This value never delays the start; it only lengthens each bar's cycle,
                        // from 350 ms for bar 0 to 840 ms for bar 7. Because every bar has a
                        // different period, their phases drift apart instead of moving in unison.
                        val targetDelay = (i * 70)
                        val duration = 350 + targetDelay
                        // The factor runs from 0.3 to 1.0 and back. For the bar with a base height
                        // of 28, that spans 8.4 dp to 28 dp, which exactly fills the 28 dp row.
                        infiniteTransition.animateFloat(
                            initialValue = 0.3f,
                            targetValue = 1.0f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(
                                    durationMillis = duration,
                                    easing = LinearOutSlowInEasing
                                ),
                                repeatMode = RepeatMode.Reverse
                            ),
                            label = "bar_$i"
                        )
                    } else {
                        // Idle bars get a fixed factor of 0.25, remembered once per bar position.
                        remember { mutableStateOf(0.25f) }
                    }

                    // The minimum height of 4 dp matters mostly when idle: 12 × 0.25 = 3 dp is
                    // raised to 4 dp, while 28 × 0.25 = 7 dp is kept as is.
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height((baseHeight * animatedFactor).dp.coerceAtLeast(4.dp))
                            .clip(RoundedCornerShape(2.dp))
                            .background(
                                if (isSpeaking) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                            )
                    )
                }
            }
        }
    }
}
