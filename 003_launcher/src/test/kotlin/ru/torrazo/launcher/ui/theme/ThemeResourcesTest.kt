package ru.torrazo.launcher.ui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.FontLoadResult
import androidx.compose.ui.text.platform.ResourceFont
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import ru.torrazo.launcher.ui.glass.AlteraScene

@OptIn(ExperimentalTestApi::class)
class ThemeResourcesTest {
    // Compose quietly swaps a missing font file for a system face, so each of AlteraFonts' faces
    // must resolve to something other than what a missing file gives.
    @Test
    fun `every AlteraFonts face loads from its bundled file`() {
        val resolver = createFontFamilyResolver()
        fun family(f: FontFamily, weight: FontWeight) =
            (resolver.resolve(f, weight).value as FontLoadResult).typeface?.familyName
        // The family name a file that doesn't exist resolves to.
        val fallback = family(FontFamily(Font("fonts/absent.ttf")), FontWeight.Normal)
        val fonts = listOf(AlteraFonts.inter, AlteraFonts.cormorant, AlteraFonts.cinzel, AlteraFonts.cinzelDecorative)
            .flatMap { (it as FontListFontFamily).fonts }
        // Four families with 12 faces in all; the count changes when a face is added or dropped.
        assertEquals(12, fonts.size)
        // The resource name in the message points at the file that fell back.
        fonts.forEach { assertNotEquals(fallback, family(FontFamily(it), it.weight), (it as ResourceFont).name) }
    }

    // A missing scene or window/splash art throws on the first frame; each is opened as the code does.
    @Test
    fun `the scene and the art load`() = runComposeUiTest {
        setContent {
            AlteraTheme {
                AlteraScene()
                Column {
                    Image(painterResource("icon.png"), null)
                    Image(painterResource("altera-star.svg"), null)
                }
            }
        }
        // Waiting for idle lets the first frame compose, so a missing resource throws inside this
        // test.
        waitForIdle()
    }
}
