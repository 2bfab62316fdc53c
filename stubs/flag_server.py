# Stand-in for the flag server: python3 stubs/flag_server.py PORT FLAGS_FILE
import gzip
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body=b""):
        self.send_response(code)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith("/features/"):
            return self.answer(200, open(sys.argv[2], "rb").read())
        self.answer(404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers["Content-Length"]))
        if self.path != "/telemetry":
            return self.answer(404)
        print(gzip.decompress(body).decode(), flush=True)
        self.answer(202)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
