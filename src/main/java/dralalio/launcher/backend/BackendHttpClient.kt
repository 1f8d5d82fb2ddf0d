package dralalio.launcher.backend

import dralalio.launcher.util.ServerConnectionException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Calls to the app's backend: holds the sign-in token the backend issued and runs requests,
 * handing the response text to a parser.
 */
class BackendHttpClient(private val client: OkHttpClient) {

    /** The backend sign-in token; null until the app has signed in. */
    @Volatile
    var token: String? = null

    /**
     * Runs [request] and returns what [parse] makes of the response body. A failed connection
     * or a server error (5xx, 429) throws a retryable [ServerConnectionException], any other
     * unsuccessful status a non-retryable one.
     */
    suspend fun <T> execute(request: Request, parse: (String) -> T?): T? = withContext(Dispatchers.IO) {
        val body = try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val retryable = response.code >= 500 || response.code == 429
                    throw ServerConnectionException(retryable, message = "Server responded ${response.code}")
                }
                response.body?.string()
            }
        } catch (e: IOException) {
            throw ServerConnectionException(true, e)
        }
        body?.let(parse)
    }
}
