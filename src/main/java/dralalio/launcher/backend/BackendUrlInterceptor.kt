package dralalio.launcher.backend

import android.content.SharedPreferences
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Points the backend's calls at the server that the setting [KEY] names (for example the replacement
 * backend of stubs/ on this machine); without the setting the code's URLs stay.
 */
class BackendUrlInterceptor(private val prefs: SharedPreferences) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val base = prefs.getString(KEY, null)?.toHttpUrlOrNull()
        if (base == null || request.url.host !in HOSTS) return chain.proceed(request)
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }

    companion object {
        const val KEY = "dralalio.launcher.key.BACKEND_URL"
        private val HOSTS = setOf("app-backend.example", "app.example", "backend.example")
    }
}
