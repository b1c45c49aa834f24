/*
 * Draws a draggable floating button that, when tapped, opens a ring of shortcut buttons
 * (calculator, AI assistant, dashboard) around itself. The set of shortcuts depends on the current
 * screen, and during an exam the tap opens the calculator directly instead. The button's position
 * is kept as pixel offsets inside the parent's bounds, starting near the bottom-right corner. Each
 * shortcut's angle comes from calculateRadialAngle, based on which half of the area the button
 * sits in. One spring-animated progress value drives each shortcut's distance, scale, fade and
 * spin together.
 */
package com.example.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Picks the angle in degrees for a radial menu item so the fan opens away from the
 * screen edges nearest to the FAB. Positive angles point downward, since y grows downward.
 */
private fun calculateRadialAngle(
    index: Int,
    totalCount: Int,
    isOnRight: Boolean,
    isOnBottom: Boolean
): Double {
    // The angle is passed to cos for x and sin for y, so 0 points right, 90 down, 180 or -180 left
    // and -90 up. Every branch picks angles from the quadrant facing away from the nearest corner.
    // For example, a button at the top right gets angles between 90 and 180, which place the
    // shortcuts left of and below it.
    return when {
        // A single shortcut sits on the diagonal of the open quadrant.
        totalCount == 1 -> {
            when {
                isOnRight && !isOnBottom -> 135.0
                isOnRight && isOnBottom -> -135.0
                !isOnRight && !isOnBottom -> 45.0
                else -> -45.0
            }
        }
        // Two shortcuts sit 35 degrees on either side of that diagonal (for example 100 and 170
        // around 135), so they are 70 degrees apart.
        totalCount == 2 -> {
            when {
                isOnRight && !isOnBottom -> if (index == 0) 100.0 else 170.0
                isOnRight && isOnBottom -> if (index == 0) -100.0 else -170.0
                !isOnRight && !isOnBottom -> if (index == 0) 80.0 else 10.0
                else -> if (index == 0) -80.0 else -10.0
            }
        }
        else -> {
            // Three or more items spread across the quadrant facing away from the nearest edges
            when {
                // Each branch steps through 90 degrees in 45-degree steps. Indexes 0 and 1 take
                // the first two angles and every higher index takes the third, and the hub builds
                // at most three actions.
                isOnRight && !isOnBottom -> {
                    when (index) {
                        0 -> 180.0   // directly left
                        1 -> 135.0   // bottom-left diagonal
                        else -> 90.0 // directly below
                    }
                }
                isOnRight && isOnBottom -> {
                    when (index) {
                        0 -> -90.0   // directly above
                        1 -> -135.0  // top-left diagonal
                        else -> -180.0 // directly left
                    }
                }
                !isOnRight && !isOnBottom -> {
                    when (index) {
                        0 -> 0.0     // directly right
                        1 -> 45.0    // bottom-right diagonal
                        else -> 90.0  // directly below
                    }
                }
                else -> {
                    when (index) {
                        0 -> -90.0   // directly above
                        1 -> -45.0   // top-right diagonal
                        else -> 0.0  // directly right
                    }
                }
            }
        }
    }
}

@Composable
fun UnifiedFloatingActionHub(
    currentScreen: Screen,
    onNavigateHome: () -> Unit,
    onOpenAi: () -> Unit,
    onOpenCalculator: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Drives the scrim, both spring animations, the shortcut ring and the button icon.
    var isExpanded by remember { mutableStateOf(false) }

    val isClassExamActive = currentScreen is Screen.ClassExamRunner ||
            currentScreen is Screen.OsceSession

    val canAccessAi = !isClassExamActive
    // Home is hidden on the dashboard itself, and both Home and AI are hidden during a class exam
    // or OSCE session.
    val canAccessHome = currentScreen != Screen.Dashboard && !isClassExamActive

    // A negative offset means the button has not been placed yet. Every read below treats any
    // negative value as "use the default corner".
    var offsetX by remember { mutableFloatStateOf(-1f) }
    var offsetY by remember { mutableFloatStateOf(-1f) }

    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        // Must match the 56.dp size given to the FloatingActionButton, so the button's right and
        // bottom edges stay inside the bounds.
        val fabSizePx = with(density) { 56.dp.toPx() }

        // These are the largest offsets that keep the button fully visible. They are clamped at 0
        // so a container smaller than the button does not produce a negative range for coerceIn.
        val maxXPx = (constraints.maxWidth - fabSizePx).coerceAtLeast(0f)
        val maxYPx = (constraints.maxHeight - fabSizePx).coerceAtLeast(0f)

        // Runs again whenever the bounds change, but it only writes while an offset is still
        // unset, so a position the user dragged to is kept. Example: maxYPx 1853 at density 2.625
        // gives offsetY = 1853 - 288.75 = 1564.25, which places the button 110.dp above the bottom
        // edge.
        LaunchedEffect(maxXPx, maxYPx) {
            if (offsetX < 0f && maxXPx > 0f) {
                offsetX = maxXPx
            }
            if (offsetY < 0f && maxYPx > 0f) {
                offsetY = (maxYPx - with(density) { 110.dp.toPx() }).coerceAtLeast(0f)
            }
        }

        // Until the effect has run, the button falls back to the bottom-right corner. The clamp
        // keeps a stored offset on screen after the bounds shrink, without rewriting the stored
        // value.
        val currentX = if (offsetX >= 0f) offsetX.coerceIn(0f, maxXPx) else maxXPx
        val currentY = if (offsetY >= 0f) offsetY.coerceIn(0f, maxYPx) else maxYPx

        // The half of the screen the FAB sits in decides which way the menu fans out
        val isOnRightHalf = currentX >= (maxXPx / 2f)
        // Example: with maxYPx 1853, a currentY of 1564.25 is at least 926.5, so the button counts
        // as bottom and the ring opens upward.
        val isOnBottomHalf = currentY >= (maxYPx / 2f)

        if (isExpanded) {
            val interactionSource = remember { MutableInteractionSource() }
            // This full-size dimming layer is declared before the button's Box, so it is drawn
            // beneath the button and shortcuts. A tap on it only collapses the menu, and
            // indication = null means the tap shows no ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        isExpanded = false
                    }
            )
        }

        // The list is rebuilt only when access changes. The calculator is always first, then AI,
        // then Home. This gives one action during an exam, two on the dashboard and three
        // elsewhere, and the list index selects the angle. Each onClick collapses the menu before
        // calling its callback.
        val hubActions = remember(isClassExamActive, canAccessAi, canAccessHome) {
            val actions = mutableListOf<RadialHubAction>()
            
            actions.add(
                RadialHubAction(
                    id = "calculator",
                    tag = "hub_action_calculator",
                    label = "Clinical Scientific Calculator",
                    icon = { Icon(Icons.Default.Calculate, "Calculator", Modifier.size(20.dp), Color.White) },
                    brush = Brush.linearGradient(listOf(Color(0xFF00897B), Color(0xFF004D40))),
                    glowColor = Color(0xFF00897B),
                    onClick = {
                        isExpanded = false
                        onOpenCalculator()
                    }
                )
            )
            
            if (canAccessAi) {
                actions.add(
                    RadialHubAction(
                        id = "gemini_ai",
                        tag = "hub_action_gemini_ai",
                        label = "Gemini AI Study Assistant",
                        icon = { Icon(Icons.Default.AutoAwesome, "AI Assistant", Modifier.size(20.dp), Color.White) },
                        brush = Brush.linearGradient(listOf(Color(0xFF7C4DFF), Color(0xFF3F51B5), Color(0xFF00BCD4))),
                        glowColor = Color(0xFF7C4DFF),
                        onClick = {
                            isExpanded = false
                            onOpenAi()
                        }
                    )
                )
            }
            
            if (canAccessHome) {
                actions.add(
                    RadialHubAction(
                        id = "dashboard",
                        tag = "hub_action_dashboard",
                        label = "Return to Dashboard",
                        icon = { Icon(Icons.Default.Home, "Dashboard Home", Modifier.size(20.dp), Color.White) },
                        brush = Brush.linearGradient(listOf(Color(0xFF1E88E5), Color(0xFF0D47A1))),
                        glowColor = Color(0xFF1E88E5),
                        onClick = {
                            isExpanded = false
                            onNavigateHome()
                        }
                    )
                )
            }
            actions
        }

        // Medium-bouncy damping overshoots past 1 on opening and can dip below 0 on closing. For
        // this reason, scale and alpha use a clamped copy below, while the offset uses the raw
        // value.
        val expandProgress by animateFloatAsState(
            targetValue = if (isExpanded) 1f else 0f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
            label = "radial_expand_progress"
        )

        // Spins the Widgets or Close icon by 135 degrees as the menu opens.
        val rotationAngle by animateFloatAsState(
            targetValue = if (isExpanded) 135f else 0f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
            label = "fab_rotation"
        )

        // The lambda form of offset applies the pixel position at layout time. Positions are
        // rounded to whole pixels.
        Box(
            modifier = Modifier
                .offset { IntOffset(currentX.roundToInt(), currentY.roundToInt()) }
        ) {
            // Fan the actions out on a ring around the FAB
            if (expandProgress > 0.01f) {
                // Shortcut centres lie 76.dp from the button centre. This is more than the 28.dp
                // plus 24.dp half-sizes, and 45-degree neighbours are about 58.dp apart, so the
                // 48.dp shortcuts do not touch.
                val radiusDp = 76.dp
                // Clamped to the 0..1 range so spring overshoot never produces a negative scale or
                // an alpha outside that range.
                val evaluatedProgress = expandProgress.coerceIn(0f, 1f)

                // Align Center places each 48.dp shortcut on the centre of this Box, which takes
                // its size from the 56.dp button. The offset then moves the shortcut out along its
                // angle.
                hubActions.forEachIndexed { index, action ->
                    val angleDegrees = calculateRadialAngle(
                        index = index,
                        totalCount = hubActions.size,
                        isOnRight = isOnRightHalf,
                        isOnBottom = isOnBottomHalf
                    )
                    
                    val angleRadians = angleDegrees * (PI / 180.0)

                    // Example: at 135 degrees, cos is -0.707 and sin is 0.707, giving x = -53.7.dp
                    // and y = 53.7.dp at full progress, and half of each at progress 0.5.
                    val targetX = (radiusDp.value * cos(angleRadians)).toFloat().dp * expandProgress
                    val targetY = (radiusDp.value * sin(angleRadians)).toFloat().dp * expandProgress

                    // Shortcuts start rotated 90 degrees and turn to upright as progress reaches
                    // 1.
                    Box(
                        modifier = Modifier
                            .offset(x = targetX, y = targetY)
                            .align(Alignment.Center)
                            .scale(evaluatedProgress)
                            .alpha(evaluatedProgress)
                            .rotate((1f - expandProgress) * 90f)
                    ) {
                        // The surface handles the tap itself. The shadow modifier tints the glow
                        // with the action's colour, and the test tag makes each shortcut findable
                        // in UI tests.
                        Surface(
                            onClick = action.onClick,
                            shape = CircleShape,
                            border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.5f)),
                            shadowElevation = 8.dp,
                            modifier = Modifier
                                .size(48.dp)
                                .shadow(elevation = 6.dp, shape = CircleShape, spotColor = action.glowColor)
                                .testTag(action.tag)
                        ) {
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier.fillMaxSize().background(action.brush)
                            ) {
                                action.icon()
                            }
                        }
                    }
                }
            }

            // During an exam, AI and Home are both unavailable, so a tap opens the calculator
            // directly and the menu stays closed. Elsewhere, a tap toggles the ring.
            FloatingActionButton(
                onClick = {
                    if (isClassExamActive && !canAccessAi && !canAccessHome) {
                        onOpenCalculator()
                    } else {
                        isExpanded = !isExpanded
                    }
                },
                containerColor = if (isClassExamActive) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                shape = CircleShape,
                elevation = FloatingActionButtonDefaults.elevation(8.dp, 12.dp),
                modifier = Modifier
                    .size(56.dp)
                    .pointerInput(maxXPx, maxYPx) {
                        // The key on the bounds restarts the gesture handler when the bounds
                        // change, so the clamp never uses stale limits. Consuming each change
                        // stops a drag from also registering as a tap on the button.
                        detectDragGestures { change, dragAmount ->
                            change.consume()
                            // A drag that starts before placement begins from the same corner that
                            // is drawn.
                            val nextX = (if (offsetX >= 0f) offsetX else maxXPx) + dragAmount.x
                            val nextY = (if (offsetY >= 0f) offsetY else maxYPx) + dragAmount.y
                            // The stored offset is clamped as it is written. After the bounds
                            // shrink, the first drag event therefore snaps the offset back inside
                            // them.
                            offsetX = nextX.coerceIn(0f, maxXPx)
                            offsetY = nextY.coerceIn(0f, maxYPx)
                        }
                    }
                    .testTag("unified_floating_action_hub_fab")
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // During an exam, the collapsed button shows a fixed calculator icon to match
                    // its direct-open behaviour. Otherwise, the menu icon swaps between Widgets
                    // and Close and follows the rotation animation.
                    if (isClassExamActive && !isExpanded) {
                        Icon(
                            imageVector = Icons.Default.Calculate,
                            contentDescription = "Exam Calculator Tool",
                            modifier = Modifier.size(26.dp),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Icon(
                            imageVector = if (isExpanded) Icons.Default.Close else Icons.Default.Widgets,
                            contentDescription = if (isExpanded) "Close Study Tools" else "Study Tools Menu",
                            modifier = Modifier.size(26.dp).rotate(rotationAngle),
                            tint = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }
        }
    }
}
