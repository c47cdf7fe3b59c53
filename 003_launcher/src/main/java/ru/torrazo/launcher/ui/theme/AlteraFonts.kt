/*
 * Builds four FontFamily values from TTF files under fonts/ among the application resources,
 * binding each file to one FontWeight. Text styles pick a family, and Compose picks the face whose
 * weight best matches the request. Weights that are not listed are served by Compose's matching
 * from the faces given here.
 */
package ru.torrazo.launcher.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** Гарнитуры, загружаемые из ресурсов приложения. */
object AlteraFonts {

    val inter = FontFamily(
        Font("fonts/Inter-Light.ttf", FontWeight.Light),
        Font("fonts/Inter-Regular.ttf", FontWeight.Normal),
        Font("fonts/Inter-Medium.ttf", FontWeight.Medium),
        Font("fonts/Inter-SemiBold.ttf", FontWeight.SemiBold),
    )

    /**
     * This family has no Normal-weight file, so regular-weight text in it is served by one of the
     * three heavier faces.
     */
    val cormorant = FontFamily(
        Font("fonts/CormorantGaramond-Medium.ttf", FontWeight.Medium),
        Font("fonts/CormorantGaramond-SemiBold.ttf", FontWeight.SemiBold),
        Font("fonts/CormorantGaramond-Bold.ttf", FontWeight.Bold),
    )

    val cinzel = FontFamily(
        Font("fonts/Cinzel-Regular.ttf", FontWeight.Normal),
        Font("fonts/Cinzel-SemiBold.ttf", FontWeight.SemiBold),
        Font("fonts/Cinzel-Bold.ttf", FontWeight.Bold),
    )

    val cinzelDecorative = FontFamily(
        Font("fonts/CinzelDecorative-Regular.ttf", FontWeight.Normal),
        Font("fonts/CinzelDecorative-Bold.ttf", FontWeight.Bold),
    )

}
