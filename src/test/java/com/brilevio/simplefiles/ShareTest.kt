/*
 * Tests the Wi-Fi share server with raw HTTP/1.1 over sockets. One test goes through the share
 * dialog on the Wi-Fi address and reads the port from the shown URL. The others start
 * WifiShareServer directly on loopback over a Shared folder. They check escaped listings, whole
 * and ranged downloads, upload renaming, folder creation and which deletes are refused.
 */
package com.brilevio.simplefiles

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.brilevio.simplefiles.data.LocalAddress
import com.brilevio.simplefiles.data.WifiShareServer
import java.io.File
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One HTTP exchange: status line, headers (lower-case names) and body. */
class Reply(val status: Int, val headers: Map<String, String>, val body: String)

/**
 * Reads to end of stream, so it returns only once the server closes the connection. Head and body
 * split at the first blank line. The status is the second word of the status line, so "HTTP/1.1
 * 206 Partial Content" gives 206. Each header splits at its first colon, with the name
 * lower-cased. Content-Length counts UTF-8 bytes, not characters.
 */
fun http(host: String, port: Int, method: String, target: String, body: String = "", vararg headers: String): Reply =
    Socket(host, port).use { socket ->
        val bytes = body.toByteArray()
        val head = "$method $target HTTP/1.1\r\nHost: $host\r\nContent-Length: ${bytes.size}\r\n" +
            headers.joinToString("") { "$it\r\n" } + "\r\n"
        socket.getOutputStream().apply { write(head.toByteArray()); write(bytes); flush() }
        val text = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        val lines = text.substringBefore("\r\n\r\n").split("\r\n")
        Reply(
            lines[0].split(' ')[1].toInt(),
            lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() },
            text.substringAfter("\r\n\r\n"),
        )
    }

class ShareTest : ScreenTest() {

    @Test
    fun theDialogStartsTheServerShowsItsAddressAndStopsIt() {
        // tools/test.sh runs the tests in a network namespace whose Wi-Fi-like interface has this test address
        assertEquals("run the tests through tools/test.sh", "192.168.77.1", LocalAddress.wifiAddress())
        file("shared.txt", "hello")
        launch()
        waitFor("shared.txt", pane = 0)
        compose.onNodeWithContentDescription("Share over Wi-Fi").performClick()
        click("Start sharing")
        // matchEntire needs the shown text to be exactly the URL with its trailing slash, and
        // group 1 is the port.
        val url = Regex("http://192\\.168\\.77\\.1:(\\d+)/")
        waitUntil { exists(hasText("http://192.168.77.1:", substring = true)) }
        waitUntil { exists(hasContentDescription("QR code for", substring = true)) }
        val shown = compose.onNode(hasText("http://192.168.77.1:", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].single().text
        val port = url.matchEntire(shown)!!.groupValues[1].toInt()
        val page = http("192.168.77.1", port, "GET", "/")
        assertEquals(200, page.status)
        assertTrue(page.body.contains("shared.txt"))
        click("Stop sharing")
        waitFor("Start sharing")
        // Once the server is stopped, the port accepts no connection, so the request fails to
        // connect.
        assertThrows(ConnectException::class.java) { http("192.168.77.1", port, "GET", "/") }
    }

    private fun withServer(block: (root: File, call: (String, String, String, Array<String>) -> Reply) -> Unit) {
        val root = File(storage, "Shared").apply { mkdirs() }
        // Port 0 leaves the choice to the system, and server.port gives the bound port after
        // start.
        val server = WifiShareServer(root, "Shared", preferredPort = 0)
        server.start("127.0.0.1")
        try {
            block(root) { method, target, body, headers -> http("127.0.0.1", server.port, method, target, body, *headers) }
        } finally {
            server.stop()
        }
    }

    @Test
    fun browseDownloadAndRangeOnEscapedNames() = withServer { root, call ->
        File(root, "My ü docs").mkdirs()
        File(root, "My ü docs/<b>.txt").writeText("0123456789")
        // The path is percent-encoded UTF-8. The listing must HTML-escape the angle brackets of
        // the file name rather than emit them raw.
        val listing = call("GET", "/browse?path=My%20%C3%BC%20docs", "", emptyArray())
        assertEquals(200, listing.status)
        assertTrue(listing.body.contains("&lt;b&gt;.txt"))
        assertFalse(listing.body.contains("<b>.txt"))
        val whole = call("GET", "/dl?path=My%20%C3%BC%20docs%2F%3Cb%3E.txt", "", emptyArray())
        assertEquals(200, whole.status)
        assertEquals("0123456789", whole.body)
        // The range 2-4 is inclusive: three bytes, reported against the file's total of 10.
        val part = call("GET", "/dl?path=My%20%C3%BC%20docs%2F%3Cb%3E.txt", "", arrayOf("Range: bytes=2-4"))
        assertEquals(206, part.status)
        assertEquals("bytes 2-4/10", part.headers["content-range"])
        assertEquals("234", part.body)
    }

    @Test
    fun uploadAndNewFolder() = withServer { root, call ->
        File(root, "a.txt").writeText("old")
        // Uploading onto an existing name keeps the old file and writes the new body as "a
        // (1).txt", with a 303 reply.
        assertEquals(303, call("POST", "/upload?dir=&name=a.txt", "new body", emptyArray()).status)
        assertEquals("old", File(root, "a.txt").readText())
        assertEquals("new body", File(root, "a (1).txt").readText())
        // Form encoding turns + into a space.
        assertEquals(303, call("POST", "/mkdir?dir=", "name=New+f%C3%B6lder", arrayOf("Content-Type: application/x-www-form-urlencoded")).status)
        assertTrue(File(root, "New földer").isDirectory)
    }

    @Test
    fun deleteWhatThePageNamesButNeverTheSharedFolderOrOutsideIt() = withServer { root, call ->
        File(root, "my file ü.txt").writeText("x")
        File(storage, "outside.txt").writeText("x")
        // the page's delete button carries the path that its script sends
        val page = call("GET", "/", "", emptyArray()).body
        val path = Regex("data-path=\"([^\"]*)\"").find(page)!!.groupValues[1]
        assertEquals(303, call("POST", "/delete?path=$path", "", emptyArray()).status)
        assertFalse(File(root, "my file ü.txt").exists())
        // An empty path names the shared folder itself, which is refused with 400 and left in
        // place.
        assertEquals(400, call("POST", "/delete?path=", "", emptyArray()).status)
        assertTrue(root.isDirectory)
        // Paths that climb out of the shared folder get 403, both for delete and for browse.
        assertEquals(403, call("POST", "/delete?path=..%2Foutside.txt", "", emptyArray()).status)
        assertEquals(403, call("GET", "/browse?path=..", "", emptyArray()).status)
        assertTrue(File(storage, "outside.txt").exists())
    }
}
