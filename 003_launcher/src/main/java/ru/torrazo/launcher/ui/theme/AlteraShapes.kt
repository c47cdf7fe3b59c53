/*
 * Computes every radius and Shape once, when the object is first initialised, from the
 * altera.ui.corners property read into style. The property must be set before first access,
 * because later changes have no effect.
 */
package ru.torrazo.launcher.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Формы и радиусы скругления. */
object AlteraShapes {

    /**
     * Стиль углов: `-Daltera.ui.corners=sharp` делает все формы прямоугольными.
     * Значение сравнивается с учётом регистра.
     */
    val style: CornerStyle =
        if (System.getProperty("altera.ui.corners") == "sharp") CornerStyle.SHARP else CornerStyle.ROUND

    /**
     * In SHARP mode every radius collapses to zero, so cardRadius becomes 0.dp instead of 16.dp.
     */
    private fun cornerRadius(round: Dp): Dp = if (style == CornerStyle.SHARP) 0.dp else round

    val panelRadius: Dp = cornerRadius(22.dp)

    val cardRadius: Dp = cornerRadius(16.dp)

    val controlRadius: Dp = cornerRadius(12.dp)

    val panel: Shape = RoundedCornerShape(panelRadius)
    val card: Shape = RoundedCornerShape(cardRadius)
    val control: Shape = RoundedCornerShape(controlRadius)
    /** Таблетка; в режиме sharp — прямоугольник. */
    val pill: Shape = if (style == CornerStyle.SHARP) RoundedCornerShape(0.dp) else RoundedCornerShape(50)
    /**
     * JvmName keeps getCard distinct from card's getter, and Card holds the same Shape instance as
     * card.
     */
    @get:JvmName("Card") val Card: Shape = card
    @get:JvmName("Control") val Control: Shape = control
}
