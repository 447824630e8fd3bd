package com.lanvelia.app

import android.content.Context
import android.os.Looper
import com.lanvelia.app.data.api.ApiClient
import com.lanvelia.app.data.api.RegisterRequest
import com.lanvelia.app.data.api.VerifyCodeRequest
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The server stand-in (stubs/server.py) on a free local port, started once for the test run. */
object StubServer {
    private val console = CopyOnWriteArrayList<String>()
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(false).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        out.readLine() // "Listening on ..."
        Thread { out.forEachLine { console.add(it) } }.apply { isDaemon = true }.start()
        Thread { process.errorStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
        "http://127.0.0.1:$port"
    }

    /** The last code the stand-in "e-mailed" to this address. */
    fun codeFor(email: String): String {
        waitUntil { console.any { it.startsWith("[e-mail to $email]") } }
        return console.last { it.startsWith("[e-mail to $email]") }.substringAfterLast(": ").trim()
    }

    /** Registers a new verified user and stores its login, as the Register screen ends. */
    fun signIn(context: Context, email: String = "u${System.nanoTime()}@test.cn"): Int = runBlocking {
        val apiClient = ApiClient(context)
        apiClient.setBaseUrl(url)
        val api = apiClient.createApi()
        api.register(RegisterRequest(email, "secret1"))
        val login = api.verifyCode(VerifyCodeRequest(email, codeFor(email))).body()!!
        apiClient.saveLoginState(login.userId, email)
        login.userId
    }
}

/** Runs the main looper until the condition holds, for work that hops between threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
