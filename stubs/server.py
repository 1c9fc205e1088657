# Stand-in for the podcast host and the radio station the app's playlists point at (http://localhost:<port>).
"""Usage: python3 stubs/server.py <port> <folder of audio files>

GET /feed.xml      RSS 2.0 podcast feed, one <item> per audio file in the folder
GET /files/<name>  one of those files (audio/mpeg)
GET /stream        the first file, looped as a live station until the client disconnects
GET /7.html        the station's SHOUTcast v1 status page, counting real /stream connections
"""
import os
import sys
import threading
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape, quoteattr

BITRATE = 32  # kbit/s, as the files in stubs/media are made; paces the station
MAX_LISTENERS = 32

if len(sys.argv) != 3:
    sys.exit(__doc__)
port = int(sys.argv[1])
folder = sys.argv[2]
lock = threading.Lock()
listeners = {"current": 0, "peak": 0, "unique": set()}


def files():
    return sorted(name for name in os.listdir(folder) if name.lower().endswith(".mp3"))


def title(name):
    return os.path.splitext(name)[0].replace("_", " ").title()


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == "/feed.xml":
            self.send(self.feed().encode("utf-8"), "application/rss+xml; charset=utf-8")
        elif self.path.startswith("/files/") and self.path[len("/files/"):] in files():
            with open(os.path.join(folder, self.path[len("/files/"):]), "rb") as f:
                self.send(f.read(), "audio/mpeg")
        elif self.path == "/stream" and files():
            self.stream()
        elif self.path == "/7.html":
            with lock:
                fields = [listeners["current"], 1, listeners["peak"], MAX_LISTENERS,
                          len(listeners["unique"]), BITRATE]
            song = title(files()[0]) if files() else ""
            page = "<html><body>%s,%s</body></html>" % (",".join(map(str, fields)), song)
            self.send(page.encode("utf-8"), "text/html; charset=utf-8")
        else:
            self.send_error(404)

    def feed(self):
        items = []
        for name in files():
            url = "http://localhost:%d/files/%s" % (port, name)
            size = os.path.getsize(os.path.join(folder, name))
            items.append("<item><title>%s</title><description>%s</description>"
                         "<enclosure url=%s length=\"%d\" type=\"audio/mpeg\"/><guid>%s</guid></item>"
                         % (escape(title(name)), escape("Episode " + name), quoteattr(url), size, escape(url)))
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                "<title>Tone Podcast</title><link>http://localhost:%d/</link>"
                "<description>Episodes of the tone podcast</description><lastBuildDate>%s</lastBuildDate>%s"
                "</channel></rss>\n" % (port, formatdate(usegmt=True), "".join(items)))

    def stream(self):
        with open(os.path.join(folder, files()[0]), "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", "Tone Station")
        self.end_headers()
        with lock:
            listeners["current"] += 1
            listeners["peak"] = max(listeners["peak"], listeners["current"])
            listeners["unique"].add(self.client_address[0])
        chunk = BITRATE * 1000 // 8  # one second of audio
        try:
            while True:
                for start in range(0, len(data), chunk):
                    self.wfile.write(data[start:start + chunk])
                    self.wfile.flush()
                    time.sleep(1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners["current"] -= 1


if __name__ == "__main__":
    print("Serving %s on http://localhost:%d" % (folder, port))
    ThreadingHTTPServer(("", port), Handler).serve_forever()
