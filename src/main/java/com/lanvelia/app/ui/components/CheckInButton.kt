/*
 * Draws a round check-in control whose look follows only the isCheckedIn flag it is given and
 * which calls onClick on every tap, leaving the flag to the caller. Two animated floats come from
 * that flag: progress sweeps a ring from 0 to 1 over 800 ms, and scale springs the button down to
 * 95%. The composable stacks three layers in one centred Box: an optional glow, a background ring
 * with a progress arc, and the button with its labels.
 */
package com.lanvelia.app.ui.components

import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 圆形签到按钮组件
 * 
 * 特性：
 * - 未确认：显示"确认存活"和"点击确认"
 * - 已确认：显示"已确认"，主色调高亮并带外圈光晕
 * - 确认后圆环进度动画
 * - 确认后缩放动画效果
 * 
 * @param isCheckedIn 是否已确认
 * @param onClick 点击回调
 * @param modifier 修饰符
 * @param size 按钮大小
 * @param primaryColor 主色调
 * @param backgroundColor 背景色
 */
@Composable
fun CircularCheckInButton(
    isCheckedIn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 220.dp,
    primaryColor: Color = MaterialTheme.colorScheme.primary,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant
) {
    // 动画：进度从0到1（签到后）
    val progress by animateFloatAsState(
        targetValue = if (isCheckedIn) 1f else 0f,
        animationSpec = tween(
            durationMillis = 800,
            easing = EaseOutCubic
        ),
        label = "progress"
    )
    
    // 动画：缩放效果
    val scale by animateFloatAsState(
        targetValue = if (isCheckedIn) 0.95f else 1f,
        animationSpec = spring(
            dampingRatio = 0.5f
        ),
        label = "scale"
    )
    
    // The Box fixes the footprint at size, and every layer is sized from that same value; with the
    // default 220dp the button is 180dp, leaving a 20dp gap on each side for the ring.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        // 外圈光晕（只在已确认时显示）
        if (isCheckedIn) {
            // The glow is tied directly to isCheckedIn rather than to progress, so it appears and
            // disappears at once while the ring is still animating.
            Canvas(
                modifier = Modifier.size(size + 20.dp)
            ) {
                val glowColor = primaryColor.copy(alpha = 0.2f)
                // The radius is half of size plus 20dp, which is 120dp by default, so the glow
                // reaches 10dp past the Box edge on each side.
                drawCircle(
                    color = glowColor,
                    radius = (size.toPx() + 20.dp.toPx()) / 2
                )
            }
        }
        
        // 背景圆环
        Canvas(
            modifier = Modifier.size(size)
        ) {
            // Inside these draw lambdas, size is the function's Dp parameter, not the DrawScope
            // size, because a parameter takes precedence over a receiver member.
            val strokeWidth = 8.dp.toPx()
            // The stroke is centred on its radius, so subtracting the stroke width keeps the whole
            // ring inside the canvas: (220 - 8) / 2 = 106dp, and the outer edge lands at 110dp.
            val radius = (size.toPx() - strokeWidth) / 2
            
            // 背景环
            drawCircle(
                color = backgroundColor.copy(alpha = 0.3f),
                radius = radius,
                style = Stroke(width = strokeWidth)
            )
            
            // 进度环（从12点方向开始）
            if (progress > 0f) {
                // The arc's bounds are inset by half a stroke, 4dp by default, which gives it the
                // same 106dp radius as the background ring. Its sweep runs clockwise from 12
                // o'clock, so a progress of 0.5 draws a 180° arc ending at 6 o'clock.
                drawArc(
                    color = primaryColor,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = false,
                    topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                    size = Size(
                        size.toPx() - strokeWidth,
                        size.toPx() - strokeWidth
                    ),
                    style = Stroke(
                        width = strokeWidth,
                        cap = StrokeCap.Round
                    )
                )
            }
        }
        
        // 签到按钮
        Button(
            onClick = onClick,
            modifier = Modifier
                .size(size - 40.dp)
                .scale(scale),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isCheckedIn) primaryColor else backgroundColor,
                contentColor = if (isCheckedIn) Color.White else primaryColor
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = if (isCheckedIn) 8.dp else 4.dp,
                pressedElevation = 0.dp
            )
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The main label's colour comes from the button's contentColor: white when checked
                // in, and primaryColor otherwise.
                Text(
                    text = if (isCheckedIn) "已确认" else "确认存活",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // The hint line and its spacer appear only in the unchecked state. Once checked
                // in, the column holds only the single bold label.
                if (!isCheckedIn) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "点击确认",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        color = primaryColor.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
