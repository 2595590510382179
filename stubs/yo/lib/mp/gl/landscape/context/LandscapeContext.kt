// Stand-in for the engine's landscape context: the state that the parts of one landscape share
// (light, location, effects switch, spine manager); onChange dispatches a DeltaEvent carrying a
// LandscapeContextDelta after each change.
package yo.lib.mp.gl.landscape.context

import render.RenderThread
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.lib.mp.spine.SpineManager

class LandscapeLight {
    /** Sun elevation in degrees; below -6 the landscape is dark and its lights are on. */
    var sunElevation = 30f

    fun isDark(): Boolean = sunElevation < -6f

    fun isOn(): Boolean = isDark()
}

class LandscapeLocation(var name: String = "")

/** The season of the landscape's moment: its id ("spring", "summer", "autumn", "winter"). */
class LandscapeSeason(var id: String = "summer") {
    /** The same as [id]. */
    val seasonId: String get() = id
}

/** A special occasion of the landscape (a festival); active while it is on. */
class LandscapeSpecial(var active: Boolean = false) {
    fun isActive(): Boolean = active
}

/** A period of the year (e.g. the naked-flowers summer days): started and not yet finished while on. */
class LandscapePeriod(var started: Boolean = false, var finished: Boolean = false) {
    fun isStarted(): Boolean = started

    fun isFinished(): Boolean = finished
}

/** The calendar of the landscape's moment: its season id and whether the day is a holiday. */
class LandscapeCalendar(private val context: LandscapeContext) {
    var holiday = false

    fun getSeason(): String = context.season.id

    fun isHoliday(): Boolean = holiday
}

/** The landscape's wind: onChange fires after each change of the context's wind speed. */
class LandscapeWind {
    val onChange = Signal()
}

/** The sky's precipitation: "rain", "snow" or "none". */
class LandscapePrecipitation(var mode: String = "none") {
    fun isRain(): Boolean = mode == "rain"

    /** Rain or snow is falling. */
    fun isActive(): Boolean = mode != "none"
}

class LandscapeSky {
    val precipitation = LandscapePrecipitation()
}

/** The weather of the landscape: onChange fires after each change (setPrecipitation). */
class LandscapeWeather {
    val onChange = Signal()
    /** The air temperature in degrees Celsius. */
    var temperature = 20f
    val sky = LandscapeSky()

    fun setPrecipitation(mode: String) {
        sky.precipitation.mode = mode
        onChange.dispatch(this)
    }
}

/** The landscape's moment: its time in epoch ms (the host moves it). */
class LandscapeMoment(var time: Long = 1_700_000_000_000L)

class LandscapeEffects {
    var enabled = true

    fun isEnabled(): Boolean = enabled
}

open class LandscapeContext {
    val onChange = Signal()
    var spineManager = SpineManager()
    val light = LandscapeLight()
    val location = LandscapeLocation()
    val season = LandscapeSeason()
    /** The same as [season]. */
    val seasonModel: LandscapeSeason get() = season
    /** The same as [season]. */
    val seasonInfo: LandscapeSeason get() = season
    val wind = LandscapeWind()
    val weather = LandscapeWeather()
    val moment = LandscapeMoment()
    /** The landscape's model (season, moment): the context itself in the stand-in. */
    val model: LandscapeContext get() = this
    val effects = LandscapeEffects()
    val special = LandscapeSpecial()
    private val period = LandscapePeriod()
    private val calendar = LandscapeCalendar(this)

    fun getPeriod(): LandscapePeriod = period

    fun getCalendar(): LandscapeCalendar = calendar

    /** The same as getCalendar(): the day's season and holiday. */
    val day: LandscapeCalendar get() = calendar
    val mainThread = RenderThread()
    /** 4 = run mode. */
    var mode = 0
    /** Wind speed in m/s; negative blows to the left. */
    var windSpeed = 0f
        private set
    /** Lines telling what the landscape does; the start prints them. */
    val onTrace = Signal()

    fun trace(line: String) = onTrace.dispatch(line)

    /** Dispatches [delta] to onChange listeners. */
    fun apply(delta: LandscapeContextDelta) = onChange.dispatch(DeltaEvent("change", delta))

    /** Sets the sun elevation and dispatches a light change. */
    fun setSunElevation(degrees: Float) {
        light.sunElevation = degrees
        apply(LandscapeContextDelta(light = true))
    }

    /** Sets the wind speed and dispatches a wind change. */
    fun setWindSpeed(speed: Float) {
        windSpeed = speed
        apply(LandscapeContextDelta(wind = true))
        wind.onChange.dispatch(rs.core.event.Event("wind"))
    }

    /** Sets the location name and dispatches a location change. */
    fun setLocationName(name: String) {
        location.name = name
        apply(LandscapeContextDelta(location = location))
    }
}

class LandscapeContextDelta(
    var all: Boolean = false,
    var light: Boolean = false,
    var seasonChanged: Boolean = false,
    var wind: Boolean = false,
    /** The new location when it changed, else null. */
    var location: LandscapeLocation? = null,
)

/**
 * Fills [ct] (a colour transform: 4 multipliers then 4 offsets) with the tint of the [name]
 * light ("ground" by default) at distance [z]: the dark dims it.
 */
fun LandscapeContext.computeColorTransform(ct: FloatArray, z: Float, name: String = "ground") {
    val k = if (light.isDark()) (if (name == "light") 1f else 0.4f) else 1f
    for (i in 0 until minOf(3, ct.size)) ct[i] = k
    if (ct.size > 3) ct[3] = 1f
    for (i in 4 until ct.size) ct[i] = 0f
}
