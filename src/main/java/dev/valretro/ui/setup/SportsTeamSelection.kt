/*
 * A team tile's tap handler, written as a function object. It adds the team to the followed list
 * or removes it from that list, keyed by league and id, through the settings store. It then starts
 * a score refresh on the app's long-lived scope.
 */
package dev.valretro.ui.setup

import androidx.compose.runtime.State
import dev.valretro.data.AppContainer
import dev.valretro.data.Team
import dev.valretro.data.TeamRef
import kotlinx.coroutines.launch

/** A team tile's tap: follows [team] in the shown league, or unfollows it, then refreshes scores. */
class SportsTeamSelection(
    private val team: Team,
    private val container: AppContainer,
    private val league: State<String>,
) : () -> Unit {
    override fun invoke() {
        // The league is read once, so both the search and the new reference use the same league
        // even if the shown league changes.
        val shown = league.value
        container.settings.update {
            // The same team id in another league does not match. Example: following (L1, 7) and
            // (L2, 7) and tapping 7 while L1 is shown removes only (L1, 7).
            val following = it.teams.filterNot { ref -> ref.league == shown && ref.id == team.id }
            // A shorter list means the team was followed, so the tap unfollows it. Otherwise a new
            // reference with the tile's name, abbreviation and colour is added at the end.
            if (following.size < it.teams.size) it.copy(teams = following)
            else it.copy(teams = it.teams + TeamRef(shown, team.id, team.name, team.abbr, team.color))
        }
        // The refresh runs on the container's scope, so it finishes even if the screen that was
        // tapped goes away.
        container.scope.launch { container.repository.refreshScores() }
    }
}
