/*
 * Serves a folder tree over HTTP/1.1 using raw sockets. One accept loop runs on an IO coroutine
 * scope and hands each connection to its own child coroutine. That coroutine parses the request
 * line and headers, routes by path and method, and writes at most one response before the socket
 * is closed. Each endpoint resolves its path parameter against root through SharePaths and answers
 * 403 when that yields null. The browse page it renders carries the links, upload script and forms
 * that call the download, upload, mkdir and delete endpoints. start and stop share the running
 * flag, socket and scope, and every response sends Connection: close, so each connection carries
 * one request.
 */
package com.brilevio.simplefiles.data

import android.webkit.MimeTypeMap
import com.brilevio.simplefiles.domain.SharePaths
import com.brilevio.simplefiles.domain.formatDate
import com.brilevio.simplefiles.domain.formatSize
import com.brilevio.simplefiles.domain.htmlEscape
import com.brilevio.simplefiles.domain.uniqueTarget
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A LAN file share over plain HTTP: lets any device on the same network browse a
 * folder, download, upload, create folders, and delete — all from a browser.
 *
 * Built on raw java.net sockets and coroutines. Request paths are resolved
 * against [root] through [SharePaths].
 */
class WifiShareServer(
    private val root: File,
    private val displayName: String = root.name,
    private val preferredPort: Int = 8080,
) {
    /**
     * Volatile because start and stop write it on the caller's thread while the accept loop reads
     * it on an IO thread; clearing it ends the loop once its current accept returns or fails.
     */
    @Volatile private var running = false
    /**
     * Set together in start and cleared together in stop; the scope's SupervisorJob keeps one
     * failing client coroutine from cancelling the accept loop or the other clients.
     */
    private var scope: CoroutineScope? = null
    private var socket: ServerSocket? = null
    private var job: Job? = null

    val isRunning: Boolean get() = running
    /**
     * Reads 0 before start and after stop because socket is null then; while running it reports
     * the port actually bound, which differs from preferredPort when the fallback was taken.
     */
    val port: Int get() = socket?.localPort ?: 0

    /** Start listening on [host]. Tries [preferredPort], falls back to a free one. */
    fun start(host: String) {
        // A second start while running is ignored, so only one socket and one accept loop exist at
        // a time.
        if (running) return
        // Host lookup happens before any field is set, so if it throws, start leaves the server
        // stopped.
        val addr = InetAddress.getByName(host)
        // Backlog is 32 pending connections; if preferredPort cannot be bound, port 0 lets the
        // system choose any free port, and a failure there propagates out of start with no state
        // changed.
        val server = runCatching { ServerSocket(preferredPort, 32, addr) }
            .getOrElse { ServerSocket(0, 32, addr) }
        socket = server
        running = true
        val sj = SupervisorJob()
        val sc = CoroutineScope(sj + Dispatchers.IO)
        scope = sc
        job = sj
        sc.launch {
            while (running) {
                val client = try {
                    server.accept()
                } catch (e: IOException) {
                    break // server socket closed by stop()
                }
                // Each client runs in a child coroutine; use closes the socket whether handle
                // returns or throws, and runCatching keeps one broken connection from affecting
                // the others.
                launch { runCatching { client.use { handle(it) } } }
            }
        }
    }

    fun stop() {
        running = false
        runCatching { socket?.close() }
        socket = null
        scope?.cancel()
        scope = null
        job = null
    }

    // ---- request dispatch -------------------------------------------------

    private fun handle(client: Socket) {
        // A client that stalls for 20 seconds mid-request makes the next read throw, which ends
        // handle through the runCatching in start.
        client.soTimeout = 20_000
        val input = BufferedInputStream(client.getInputStream())
        val output = BufferedOutputStream(client.getOutputStream())

        // Null means the peer closed before sending a byte; no response is written then.
        val request = readLine(input) ?: return   // e.g. "GET /path?x=1 HTTP/1.1"
        val parts = request.split(' ')
        // A request line with no space, such as "GET", has one part and gets a 400.
        if (parts.size < 2) return respondText(output, "400 Bad Request", "Bad request")
        val method = parts[0].uppercase(Locale.US)
        val rawTarget = parts[1]

        // Splits at the first '?': "/browse?path=a%2Fb" gives path "/browse" and query
        // "path=a%2Fb"; the path is matched below without decoding.
        val q = rawTarget.indexOf('?')
        val path = if (q >= 0) rawTarget.substring(0, q) else rawTarget
        val query = if (q >= 0) rawTarget.substring(q + 1) else ""
        // Headers are consumed before dispatch so the stream sits at the first body byte when
        // upload or mkdir reads it.
        val headers = readHeaders(input)
        // A missing or non-numeric length counts as 0, so upload writes an empty file and mkdir
        // reads no body.
        val contentLength = headers["content-length"]?.toLongOrNull() ?: 0L

        // "/", "/browse" and "/dl" answer any method; upload, mkdir and delete need POST, and
        // other methods on those paths fall through to 404.
        when {
            path == "/favicon.ico" -> respondEmpty(output, "204 No Content")
            path == "/" || path == "/browse" -> browse(output, query)
            path == "/dl" -> download(output, query, headers)
            path == "/upload" && method == "POST" -> upload(input, output, query, contentLength)
            path == "/mkdir" && method == "POST" -> mkdir(input, output, query, contentLength)
            path == "/delete" && method == "POST" -> delete(output, query)
            else -> respondText(output, "404 Not Found", "Not found")
        }
    }

    // ---- endpoints --------------------------------------------------------

    private fun browse(output: OutputStream, query: String) {
        // No path parameter means the share root.
        val rel = SharePaths.queryParam(query, "path") ?: ""
        val dir = SharePaths.resolve(root, rel)
            ?: return respondText(output, "403 Forbidden", "Outside the shared folder")
        if (!dir.exists() || !dir.isDirectory) return respondText(output, "404 Not Found", "Folder not found")

        // An unreadable folder gives null from listFiles and is shown as empty; folders sort first
        // because false orders before true, then names case-insensitively, so B.txt, a.txt and
        // folder A list as A, a.txt, B.txt.
        val entries = dir.listFiles()?.toList().orEmpty()
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase(Locale.US) }))
        val html = page(dir, SharePaths.relative(root, dir), entries)
        respondText(output, "200 OK", html, "text/html; charset=utf-8")
    }

    private fun download(output: OutputStream, query: String, headers: Map<String, String>) {
        val rel = SharePaths.queryParam(query, "path") ?: ""
        val file = SharePaths.resolve(root, rel)
            ?: return respondText(output, "403 Forbidden", "Outside the shared folder")
        if (!file.exists()) return respondText(output, "404 Not Found", "File not found")
        // Directories are not streamed; the client is sent to their listing instead.
        if (file.isDirectory) {
            return redirect(output, "/browse?path=" + SharePaths.encode(SharePaths.relative(root, file)))
        }

        val total = file.length()
        val mime = mimeOf(file)

        // Honour a single-range request.
        val range = headers["range"]
        // The defaults cover the whole file: for a 1000-byte file start 0 and end 999; for an
        // empty file end is -1 and length below is coerced to 0.
        var start = 0L
        var end = total - 1
        var partial = false
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range of a list is served: "bytes=0-99,200-299" becomes "0-99".
            val spec = range.removePrefix("bytes=").substringBefore(',')
            val dash = spec.indexOf('-')
            if (dash >= 0) {
                val s = spec.substring(0, dash).toLongOrNull()
                val e = spec.substring(dash + 1).toLongOrNull()
                // A suffix range such as "bytes=-500" has no start, so s is null and the whole
                // file goes out with 200.
                if (s != null) {
                    // A start at or past the end gets 416; for an empty file every numeric start
                    // does.
                    if (s >= total) return respondText(output, "416 Range Not Satisfiable", "Range not satisfiable")
                    // For "bytes=100-199" on 1000 bytes, start 100 and end 199 give length 100;
                    // "bytes=500-" keeps end 999 for 500 bytes; an end of 5000 is clamped to 999.
                    start = s.coerceIn(0, (total - 1).coerceAtLeast(0))
                    if (e != null) end = e.coerceIn(start, total - 1)
                    partial = true
                }
            }
        }
        val length = (end - start + 1).coerceAtLeast(0)

        // The whole head is built as one string and written before any body byte.
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(if (partial) "206 Partial Content" else "200 OK").append("\r\n")
        sb.append("Content-Type: ").append(mime).append("\r\n")
        sb.append("Content-Length: ").append(length).append("\r\n")
        sb.append("Accept-Ranges: bytes\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("Connection: close\r\n")
        // For the example above this writes "Content-Range: bytes 100-199/1000".
        if (partial) sb.append("Content-Range: bytes ").append(start).append('-').append(end).append('/')
            .append(total).append("\r\n")
        sb.append("\r\n")
        output.write(sb.toString().toByteArray(Charsets.UTF_8))

        FileInputStream(file).use { fis ->
            var skipped = 0L
            // skip may move fewer bytes than asked, so it repeats until start is reached and stops
            // if skip makes no progress.
            while (skipped < start) {
                val s = fis.skip(start - skipped)
                if (s <= 0) break
                skipped += s
            }
            val buf = ByteArray(64 * 1024)
            var remaining = length
            while (remaining > 0) {
                // Each read is capped at the bytes still owed, so nothing past end is sent; a
                // short read of 0 or -1 ends the body early if the file shrank.
                val n = fis.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (n <= 0) break
                output.write(buf, 0, n)
                remaining -= n
            }
        }
        // The buffered stream must be flushed here, since closing the socket does not write what
        // is still buffered.
        output.flush()
    }

    private fun upload(input: InputStream, output: OutputStream, query: String, contentLength: Long) {
        val rel = SharePaths.queryParam(query, "dir") ?: ""
        val name = SharePaths.queryParam(query, "name")
        // The name comes from the query string, not the body, because the body holds only the file
        // bytes.
        if (name.isNullOrBlank()) return respondText(output, "400 Bad Request", "Missing name")
        val dir = SharePaths.resolve(root, rel)
            ?: return respondText(output, "403 Forbidden", "Outside the shared folder")
        if (!dir.isDirectory) return respondText(output, "404 Not Found", "Folder not found")

        // Only the last path component of the name is kept: "a/b/c.txt" becomes "c.txt".
        val safe = File(name).name.ifBlank { return respondText(output, "400 Bad Request", "Missing name") }
        // uniqueTarget picks the destination File from the folder and the stripped name.
        val target = uniqueTarget(dir, safe)
        // runCatching turns a read timeout or disconnect into a short file, which the length check
        // below then rejects with a reply instead of ending handle silently.
        runCatching { FileOutputStream(target).use { fos ->
            // The body is the raw file bytes; stream the advertised length so we
            // never block waiting for data that is not coming.
            val buf = ByteArray(64 * 1024)
            var remaining = contentLength
            while (remaining > 0) {
                val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (n <= 0) break
                fos.write(buf, 0, n)
                remaining -= n
            }
        } }
        // A body that ends early or breaks off leaves no partial file under the final name.
        if (target.length() < contentLength) {
            target.delete()
            return respondText(output, "400 Bad Request", "Upload incomplete")
        }
        // The page script posts with fetch, which follows this 303 to the listing and sees its 200
        // as success.
        redirect(output, "/browse?path=" + SharePaths.encode(rel))
    }

    private fun mkdir(input: InputStream, output: OutputStream, query: String, contentLength: Long) {
        val rel = SharePaths.queryParam(query, "dir") ?: ""
        // The form posts url-encoded text such as "name=Photos", parsed by the same queryParam
        // used for query strings.
        val body = readBody(input, contentLength)
        val name = SharePaths.queryParam(body, "name")
        if (name.isNullOrBlank()) return respondText(output, "400 Bad Request", "Missing name")
        val dir = SharePaths.resolve(root, rel)
            ?: return respondText(output, "403 Forbidden", "Outside the shared folder")
        if (!dir.isDirectory) return respondText(output, "404 Not Found", "Folder not found")
        // Only the last path component is used; the mkdir result is not checked, so an existing
        // folder still redirects back to the listing.
        File(dir, File(name).name).mkdir()
        redirect(output, "/browse?path=" + SharePaths.encode(rel))
    }

    private fun delete(output: OutputStream, query: String) {
        val rel = SharePaths.queryParam(query, "path") ?: ""
        val target = SharePaths.resolve(root, rel)
            ?: return respondText(output, "403 Forbidden", "Outside the shared folder")
        // Canonical comparison refuses any path that resolves to the share root itself.
        if (target.canonicalFile == root.canonicalFile) {
            return respondText(output, "400 Bad Request", "Cannot delete the shared folder")
        }
        // Folders are removed with their contents; the result is not checked, so a missing target
        // also just redirects.
        target.deleteRecursively()
        // The redirect goes to the folder that contained the deleted entry.
        val parentRel = SharePaths.parentRelative(root, target)
        redirect(output, "/browse?path=" + SharePaths.encode(parentRel))
    }

    // ---- HTML -------------------------------------------------------------

    private fun page(dir: File, currentRel: String, entries: List<File>): String {
        // At the root the title is displayName; deeper it is the folder's own name.
        val title = if (currentRel.isEmpty()) displayName else dir.name

        // Breadcrumb from the share root down to the current folder.
        val crumbs = buildString {
            append("<a href=\"/browse?path=\">").append(htmlEscape(displayName)).append("</a>")
            // acc grows one segment at a time, so "a/b" yields links for "a" and then "a/b" after
            // the root link.
            var acc = ""
            currentRel.split('/').filter { it.isNotEmpty() }.forEach { seg ->
                acc = if (acc.isEmpty()) seg else "$acc/$seg"
                append(" <span class=\"sep\">›</span> ")
                append("<a href=\"/browse?path=").append(htmlEscape(SharePaths.encode(acc))).append("\">")
                append(htmlEscape(seg)).append("</a>")
            }
        }

        val rows = buildString {
            if (currentRel.isNotEmpty()) {
                // The ".." row points one level up: "a/b" gives "a", and "a" gives "" (the root)
                // through the empty default.
                val up = currentRel.substringBeforeLast('/', "")
                append("<a class=\"row\" href=\"/browse?path=").append(htmlEscape(SharePaths.encode(up)))
                    .append("\"><span class=\"ico\">↩</span><span class=\"name\">..</span></a>")
            }
            for (f in entries) {
                // Child paths are joined from currentRel and the file name, then encoded before
                // use in links.
                val rel = if (currentRel.isEmpty()) f.name else "$currentRel/${f.name}"
                val relEnc = SharePaths.encode(rel)
                val safeName = htmlEscape(f.name)
                // The href is URL-encoded first and HTML-escaped when placed in the attribute.
                val href = if (f.isDirectory) "/browse?path=$relEnc" else "/dl?path=$relEnc"
                val icon = if (f.isDirectory) "📁" else emojiFor(f.name)
                val meta = if (f.isDirectory) {
                    // Each subfolder is listed to count its entries, so rendering cost grows with
                    // the folders shown; an unreadable one shows 0 items.
                    val count = f.listFiles()?.size ?: 0
                    "$count items"
                } else {
                    formatSize(f.length()) + " · " + formatDate(f.lastModified())
                }
                append("<div class=\"row\">")
                append("<a class=\"link\" href=\"").append(htmlEscape(href)).append("\">")
                append("<span class=\"ico\">").append(icon).append("</span>")
                append("<span class=\"name\">").append(safeName).append("</span>")
                append("<span class=\"meta\">").append(meta).append("</span>")
                append("</a>")
                // The button carries the already-encoded path; del() passes it to /delete
                // unchanged and decodes it only for the confirm text.
                append("<button class=\"danger\" data-path=\"").append(htmlEscape(relEnc))
                    .append("\" onclick=\"del(this.dataset.path)\">✕</button>")
                append("</div>")
            }
            if (entries.isEmpty()) append("<p class=\"muted\">This folder is empty.</p>")
        }

        // The encoded current folder is shared by the upload button and the mkdir form action.
        val pathForPost = SharePaths.encode(currentRel)
        // Either space query failing shows as 0 in the footer instead of breaking the page.
        val free = runCatching { root.usableSpace }.getOrDefault(0L)
        val total = runCatching { root.totalSpace }.getOrDefault(0L)

        // The script's up() posts the chosen files one at a time as raw bodies with dir and name
        // in the query, matching what upload reads; it stops at the first non-OK response and
        // reloads only after all succeed.
        return """
<!doctype html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>${htmlEscape(title)} · ${htmlEscape(displayName)}</title>
<style>
:root{color-scheme:dark}
*{box-sizing:border-box}
body{margin:0;background:#0b0e12;color:#e6eaf0;font:14px/1.45 system-ui,-apple-system,"Segoe UI",Roboto,sans-serif}
header{background:#12161c;border-bottom:1px solid #232a35;padding:14px 16px;position:sticky;top:0;z-index:2}
h1{margin:0;font-size:15px;font-weight:600;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.crumbs{margin-top:4px;font-size:12px;color:#98a2ae;word-break:break-all}
.crumbs a{color:#8fb4e8}
.sep{color:#4a5361}
main{padding:8px 8px 24px}
.row{display:flex;align-items:center;gap:6px;border-radius:8px}
.row:hover{background:#151b24}
.link{display:flex;align-items:center;gap:10px;flex:1;min-width:0;padding:9px 8px;color:inherit;text-decoration:none}
.ico{width:22px;text-align:center;flex:none;font-size:16px}
.name{flex:1;min-width:0;overflow:hidden;text-overflow:ellipsis;white-space:nowrap}
.meta{font-size:11px;color:#8b95a3;white-space:nowrap;flex:none}
.card{margin:10px 8px;padding:12px;border:1px solid #232a35;border-radius:10px;background:#11161d}
.muted{color:#8b95a3;font-size:12px;margin:6px 8px}
button,.btn{background:#257af1;color:#fff;border:0;border-radius:8px;padding:8px 14px;font-size:13px;cursor:pointer}
button:active{opacity:.8}
.danger{background:#2a1417;color:#ff8f8f;border:1px solid #4a2229;padding:6px 10px;margin-right:6px}
input[type=text]{background:#0b0e12;border:1px solid #2a3240;color:#e6eaf0;border-radius:8px;padding:8px;width:58%}
input[type=file]{color:#c9d2dd;margin:8px 0;max-width:100%}
footer{padding:16px;color:#6f7885;font-size:11px;text-align:center}
</style>
</head>
<body>
<header>
  <h1>${htmlEscape(title)}</h1>
  <div class="crumbs">$crumbs</div>
</header>
<main>$rows</main>
<div class="card">
  <div class="muted">Upload to ${htmlEscape(title)}</div>
  <input type="file" id="files" multiple>
  <button data-dir="${htmlEscape(pathForPost)}" onclick="up(this.dataset.dir)">Upload</button>
  <div class="muted" id="status"></div>
</div>
<div class="card">
  <form method="post" action="/mkdir?dir=${htmlEscape(pathForPost)}">
    <input type="text" name="name" placeholder="New folder" required>
    <button>Create</button>
  </form>
</div>
<footer>${formatSize(free)} free of ${formatSize(total)} · SimpleFiles</footer>
<script>
async function up(dir){
  const list = document.getElementById('files').files;
  const status = document.getElementById('status');
  if(!list.length){ status.textContent='Choose files first.'; return; }
  for(let i=0;i<list.length;i++){
    status.textContent='Uploading '+(i+1)+' of '+list.length+' — '+list[i].name;
    const response = await fetch('/upload?dir='+dir+'&name='+encodeURIComponent(list[i].name), {method:'POST', body:list[i]});
    if(!response.ok){ status.textContent='Failed: '+list[i].name; return; }
  }
  location.reload();
}
function del(path){
  if(!confirm('Delete '+decodeURIComponent(path)+'?')) return;
  fetch('/delete?path='+path, {method:'POST'}).then(()=>location.reload());
}
</script>
</body>
</html>
""".trimIndent()
    }

    // ---- helpers ----------------------------------------------------------

    private fun emojiFor(name: String): String = when (name.substringAfterLast('.', "").lowercase(Locale.US)) {
        "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif" -> "🖼"
        "mp4", "mkv", "mov", "avi", "webm", "3gp", "m4v" -> "🎬"
        "mp3", "wav", "flac", "ogg", "opus", "aac", "m4a" -> "🎵"
        "pdf" -> "📕"
        "txt", "md", "log", "json", "csv", "xml" -> "📝"
        "zip", "rar", "7z", "tar", "gz" -> "🗜"
        "apk" -> "📱"
        else -> "📄"
    }

    private fun mimeOf(file: File): String {
        // Only the text after the last dot is looked up; an extension the map does not know falls
        // back to application/octet-stream.
        val ext = file.name.substringAfterLast('.', "").lowercase(Locale.US)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    /**
     * Reads byte by byte from the buffered stream; CR is dropped, LF ends the line, and each byte
     * becomes one char, so a UTF-8 character spans several chars. At end of stream, partial text
     * is returned and nothing yields null.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
            // A line is cut just past 8192 chars, and the remainder is read as the next line.
            if (sb.length > 8 * 1024) break // header line guard
        }
        return sb.toString()
    }

    /**
     * Reading stops at the blank line or end of stream; "Content-Length: 42" is stored as
     * "content-length" to "42", a repeated name keeps its last value, and lines without a colon
     * after the first character are skipped.
     */
    private fun readHeaders(input: InputStream): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) {
                val key = line.substring(0, colon).trim().lowercase(Locale.US)
                val value = line.substring(colon + 1).trim()
                map[key] = value
            }
        }
        return map
    }

    /** Reads at most [length] bytes (capped) as a small text body for form posts. */
    private fun readBody(input: InputStream, length: Long): String {
        if (length <= 0) return ""
        val max = 64 * 1024 // form bodies are tiny; read no more than this
        // A declared length of 100000 reads only 65536 bytes and leaves the rest unread.
        val want = length.coerceAtMost(max.toLong()).toInt()
        val buf = ByteArray(want)
        var off = 0
        while (off < want) {
            val n = input.read(buf, off, want - off)
            // A body that ends early yields only the bytes that arrived.
            if (n <= 0) break
            off += n
        }
        return String(buf, 0, off, Charsets.UTF_8)
    }

    private fun respondText(
        output: OutputStream,
        status: String,
        body: String,
        contentType: String = "text/plain; charset=utf-8",
    ) {
        // Content-Length counts UTF-8 bytes, not chars: "é" counts as 2.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $status\r\nContent-Type: $contentType\r\nContent-Length: ${bytes.size}\r\n" +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        output.write(head.toByteArray(Charsets.US_ASCII))
        output.write(bytes)
        output.flush()
    }

    private fun redirect(output: OutputStream, location: String) {
        // 303 makes the browser follow with GET, so a form POST to mkdir ends on the listing page.
        val head = "HTTP/1.1 303 See Other\r\nLocation: $location\r\nContent-Length: 0\r\n" +
            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
        output.write(head.toByteArray(Charsets.US_ASCII))
        output.flush()
    }

    private fun respondEmpty(output: OutputStream, status: String) {
        // Carries no Content-Type because there is no body; used for the favicon request.
        val head = "HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        output.write(head.toByteArray(Charsets.US_ASCII))
        output.flush()
    }
}
