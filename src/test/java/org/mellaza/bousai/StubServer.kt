package org.mellaza.bousai

import java.io.File
import java.nio.file.Files

/**
 * Test helper: runs stubs/server.py on a free loopback port over a private copy of its data, and
 * points the app at it through the bousai.api system property.
 */
object StubServer {
    val data: File = Files.createTempDirectory("bousai-stub").toFile().also { dir ->
        File("stubs/data").listFiles()!!.filter { it.name.endsWith(".json") }.forEach { it.copyTo(File(dir, it.name)) }
    }
    private val original = File(data, "events.json").readText()
    private val process: Process = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--quiet", "--data", data.path).start()

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub server did not start")
        System.setProperty("bousai.api", "http://" + line.removePrefix("listening "))
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    fun start() = this

    /** Replaces the served events (a JSON array text); resetEvents brings the shipped ones back. */
    fun setEvents(json: String) = File(data, "events.json").writeText(json)
    fun resetEvents() = setEvents(original)

    fun registrations(): List<String> = File(data, "registrations.jsonl").takeIf { it.exists() }?.readLines().orEmpty()
}
