/*
 * Tests GuideScreen's three tabs fed from a LauncherFeed. Wiki text shows first and disappears
 * when the classes tab opens. A class that ascends from another shows the parent class by name.
 * The bestiary shows a boss's zone and hides a veiled boss's name behind a placeholder.
 */
package ru.torrazo.launcher.ui.screen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import ru.torrazo.launcher.feed.FeedBoss
import ru.torrazo.launcher.feed.FeedClass
import ru.torrazo.launcher.feed.FeedWikiArticle
import ru.torrazo.launcher.feed.LauncherFeed

@OptIn(ExperimentalTestApi::class)
class GuideScreenTest {
    @Test fun `guide switches between wiki, classes and bestiary from the feed`() = runComposeUiTest {
        // One wiki article, two classes where paladin ascends from knight, and two bosses where
        // one is veiled.
        val feed = LauncherFeed(
            wiki = listOf(FeedWikiArticle("rules", "Правила", "pvp", "Правила PvP", "Без читов")),
            classes = listOf(FeedClass("knight", "Рыцарь", short = "Щит и меч"), FeedClass("paladin", "Паладин", ascendsFrom = "knight")),
            bosses = listOf(FeedBoss("dragon", "Дракон", zone = "Пики"), FeedBoss("x", "Тень", veiled = true)),
        )
        setContent { GuideScreen(feed) }
        onNodeWithText("Правила PvP").assertExists()
        onNodeWithText("Классы").performClick()
        // Switching tabs replaces the wiki content rather than adding to it.
        onNodeWithText("Правила PvP").assertDoesNotExist()
        onNodeWithText("Рыцарь").assertExists()
        // The paladin card resolves ascendsFrom = "knight" to that class's display name.
        onNodeWithText("из класса Рыцарь").assertExists()
        onNodeWithText("Бестиарий").performClick()
        onNodeWithText("Пики").assertExists()
        onNodeWithText("Тень").assertDoesNotExist() // a veiled boss keeps its name hidden
        // The veiled boss shows this placeholder in place of its name.
        onNodeWithText("Ещё не встречен").assertExists()
    }
}
