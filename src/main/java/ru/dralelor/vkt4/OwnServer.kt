package ru.dralelor.vkt4

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The one setting that points every request to the app's own servers at another address: the system
 * property "ownServer" (e.g. "http://127.0.0.1:8080"). Unset, the app uses the addresses its code names.
 * Set, a request to https://<own host>/<path> goes to <ownServer>/<own host>/<path>.
 */
object OwnServer : Interceptor {
    private val HOSTS = setOf(
        "api.taskservice.example", "taskservice.example", "service.example", "dralelor.ru", "promoapp.example",
        "api.promoapp.example", "tasks-portal.example", "tasks-service.example", "tasks.example", "api.example",
        "backend.example", "captcha-service.example"
    )

    private fun address(host: String): String? = System.getProperty("ownServer")?.takeIf { host in HOSTS }

    /** Sends HttpURLConnection's own-server requests to the setting's address while it is set. */
    @JvmStatic
    fun install() {
        val https = URL("https://localhost/")
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        val to = address(url.host) ?: return URL(https, url.toExternalForm()).openConnection()
                        return URL(to + "/" + url.host + url.file).openConnection()
                    }
                }
            }
        } catch (e: Error) {
            // set once for the whole process, by an earlier start of the application
        }
    }

    /** The same for OkHttp clients. */
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url()
        val to = address(url.host()) ?: return chain.proceed(chain.request())
        val target = HttpUrl.get(to + "/" + url.host() + url.encodedPath() + (url.encodedQuery()?.let { "?$it" } ?: ""))
        return chain.proceed(chain.request().newBuilder().url(target).build())
    }
}
