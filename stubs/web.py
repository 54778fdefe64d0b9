# Stand-in for the three web services the app calls, one HTTPS server on 127.0.0.1:443 that
# stubs/hosts points their names at:
#   checkip.amazonaws.com  the caller's address and a line break;
#   ipapi.co               /<ip>/<field>/ from a small table of its own, the caller's entry for an
#                          empty ip, 404 for an address it doesn't hold;
#   speed.cloudflare.com   /__down?bytes=N answers N bytes.
# Usage: web.py CERT KEY
import http.server
import ssl
import sys
import urllib.parse

TABLE = {
    "127.0.0.1": {"org": "Loopback", "country_code": "ZZ", "region": "Local", "city": "Localhost",
                  "currency": "XXX", "languages": "en"},
    "192.0.2.10": {"org": "TEST-NET-1", "country_code": "US", "region": "California", "city": "Los Angeles",
                   "currency": "USD", "languages": "en-US,es-US"},
    "198.51.100.20": {"org": "TEST-NET-2", "country_code": "DE", "region": "Berlin", "city": "Berlin",
                      "currency": "EUR", "languages": "de"},
    "203.0.113.30": {"org": "TEST-NET-3", "country_code": "JP", "region": "Tokyo", "city": "Tokyo",
                     "currency": "JPY", "languages": "ja"},
}


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, body):
        self.send_response(status)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0]
        path, _, query = self.path.partition("?")
        caller = self.client_address[0]
        if host == "checkip.amazonaws.com":
            self.answer(200, (caller + "\n").encode())
        elif host == "ipapi.co":
            # http.server turns the empty ip's "//field/" into "/field/".
            parts = path.strip("/").split("/")
            ip, field = (caller, parts[0]) if len(parts) == 1 else parts[:2]
            if ip not in TABLE:
                self.answer(404, b"Not Found")
            elif field == "ip":
                self.answer(200, ip.encode())
            elif field in TABLE[ip]:
                self.answer(200, TABLE[ip][field].encode())
            else:
                self.answer(404, b"Not Found")
        elif host == "speed.cloudflare.com" and path == "/__down":
            size = int(urllib.parse.parse_qs(query).get("bytes", ["0"])[0])
            self.send_response(200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Content-Length", str(size))
            self.end_headers()
            chunk = bytes(65536)
            while size > 0:
                self.wfile.write(chunk[:size])
                size -= len(chunk)
        else:
            self.answer(404, b"Not Found")

    def log_message(self, *args):
        pass


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(sys.argv[1], sys.argv[2])
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
