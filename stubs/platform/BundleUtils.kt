// Stand-in for the engine's platform helper that turns a value map into an Android Bundle.
package platform

import android.os.Bundle

object BundleUtils {
    @JvmStatic
    fun toBundle(map: Map<String, *>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}
