"""Stand-in servers for the hosts the app talks to, in one process of their own.

Plain HTTP on 127.0.0.1:80 and TLS on 127.0.0.1:443; each request goes to the module of its Host:
www.bizcards.example (bizcards.py), api.foursquare.com (foursquare.py), orders.example (orders.py),
api.fitness-backend.example (fitness.py). A module's handle(req) returns (status, content_type, body); a POST to /__reset on its host calls its
reset(), which puts its data back as it was at start (the tests begin with it).
Usage: serve.py CERT_PEM KEY_PEM [ADDRESS] (127.0.0.1 by default)
"""
import http.server
import importlib
import json
import socketserver
import ssl
import sys
import threading
import traceback
import urllib.parse

MODULES = {
    "www.bizcards.example": "bizcards",
    "api.foursquare.com": "foursquare",
    "orders.example": "orders",
    "api.fitness-backend.example": "fitness",
}


class Request:
    def __init__(self, handler, method):
        self.method = method
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        parsed = urllib.parse.urlsplit(handler.path)
        self.path = urllib.parse.unquote(parsed.path)
        # keep_blank_values: the gateways send empty parameters that still count
        self.query = {k: v[-1] for k, v in urllib.parse.parse_qs(parsed.query, keep_blank_values=True).items()}
        if (handler.headers.get("Expect") or "").lower() == "100-continue":
            # Apache HttpClient (PostThread) waits up to 3 s for this before it sends the body
            handler.send_response_only(100)
            handler.end_headers()
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.headers = handler.headers
        self.client = handler.client_address[0]

    def json(self):
        return json.loads(self.body.decode("utf-8")) if self.body else None


def reply_json(value, status=200):
    return status, "application/json; charset=utf-8", json.dumps(value).encode("utf-8")


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def _serve(self, method):
        req = Request(self, method)
        name = MODULES.get(req.host)
        try:
            if name is None:
                status, ctype, body = 404, "text/plain", b"unknown host"
            elif req.path == "/__reset" and method == "POST":
                importlib.import_module(name).reset()
                status, ctype, body = 200, "text/plain", b""
            else:
                status, ctype, body = importlib.import_module(name).handle(req)
        except Exception:
            traceback.print_exc()
            status, ctype, body = 500, "text/plain", b"server error"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self._serve("GET")

    def do_POST(self):
        self._serve("POST")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host"), fmt % args))


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    cert, key = sys.argv[1], sys.argv[2]
    address = sys.argv[3] if len(sys.argv) > 3 else "127.0.0.1"
    plain = Server((address, 80), Handler)
    secure = Server((address, 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print("stand-in servers up", flush=True)
    plain.serve_forever()


if __name__ == "__main__":
    main()
