/*
 * Draws one team tile per grid index. It marks the tile selected when the settings list a team
 * with the same id under the league currently held in the shared league state.
 */
package dev.valretro.ui.setup

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import dev.valretro.data.AppContainer
import dev.valretro.data.AppSettings
import dev.valretro.data.Team

class SportsSectionGridItem(
    private val items: List<Team>,
    private val league: MutableState<String>,
    private val container: AppContainer,
    private val settings: State<AppSettings>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val team = items[index]
        val teams = settings.value.teams
        // A team counts as selected only within the currently shown league.
        val teamSelected = teams.any { it.league == league.value && it.id == team.id }
        // The key is the league state object, not its value, so changing the league does not
        // rebuild the handler.
        val onClick = remember(league, container, team) {
            SportsTeamSelection(team, container, league)
        }
        TeamTile(team, teamSelected, onClick)
    }
}
