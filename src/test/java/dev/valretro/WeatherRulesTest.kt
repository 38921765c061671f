/*
 * Checks the pure rules behind the weather screens by mapping a list of inputs through each rule
 * and comparing the results with one expected list, so a single assertion covers every boundary
 * case. Null inputs are included and fall back to Cloudy or an empty label.
 */
package dev.valretro

import dev.valretro.data.WeatherPlace
import dev.valretro.data.WeatherReport
import dev.valretro.data.matches
import dev.valretro.ui.weather.Sky
import dev.valretro.ui.weather.aqiLabel
import dev.valretro.ui.weather.cardinal
import dev.valretro.ui.weather.skyFor
import dev.valretro.ui.weather.uvLabel
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules under the weather views: conditions, wind, UV and air labels, and which report may show. */
class WeatherRulesTest {
    @Test fun skyForGroupsTheWeatherCodes() {
        // Codes 42 and null fall outside the named groups and both become Cloudy, while 81 counts
        // as rain and 86 as snow.
        val codes = listOf(0, 2, 3, 48, 55, 63, 81, 75, 86, 99, 42, null)
        assertEquals(
            listOf(Sky.Clear, Sky.Partly, Sky.Cloudy, Sky.Fog, Sky.Drizzle, Sky.Rain, Sky.Rain, Sky.Snow, Sky.Snow, Sky.Thunder, Sky.Cloudy, Sky.Cloudy),
            codes.map(::skyFor),
        )
    }

    @Test fun cardinalFoldsAndRoundsAngles() {
        // Since -90 gives W and 720 gives N, angles wrap into one turn, and 44 and 350 snap to the
        // nearest sector.
        assertEquals(listOf("N", "NE", "S", "W", "N", "N", ""), listOf(0.0, 44.0, 180.0, -90.0, 350.0, 720.0, null).map(::cardinal))
    }

    @Test fun uvAndAirLabelsUseTheirOwnBounds() {
        // A UV value exactly on a bound, such as 3.0 or 6.0, takes the higher label, but an AQI of
        // 50.0 stays Good and 300.0 stays Very unhealthy.
        assertEquals(listOf("Low", "Moderate", "Moderate", "High", "Very high", "Extreme", ""), listOf(2.9, 3.0, 5.9, 6.0, 10.9, 11.0, null).map(::uvLabel))
        assertEquals(listOf("Good", "Moderate", "Unhealthy for some", "Unhealthy", "Very unhealthy", "Hazardous", ""),
            listOf(50.0, 50.5, 150.0, 200.0, 300.0, 301.0, null).map(::aqiLabel))
    }

    @Test fun aReportMatchesOnlyItsPlaceAndUnits() {
        val place = WeatherPlace("Dunedin", "", -45.87, 170.50)
        // These coordinates differ from the place's by 0.005 yet still match, while a latitude of
        // -45.9 does not.
        val report = WeatherReport(latitude = -45.875, longitude = 170.505, units = "metric")
        assertEquals(
            listOf(true, false, false, false),
            listOf(
                report.matches(place, "metric"),
                report.matches(place, "imperial"),
                report.matches(place.copy(latitude = -45.9), "metric"),
                report.copy(longitude = null).matches(place, "metric"),
            ),
        )
    }
}
