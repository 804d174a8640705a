#!/usr/bin/env python3
"""Stand-in for the licence server: refuses every licence validation request.

Serves the one route the app's heartbeat calls (LicenseHeartbeatSync):
  POST /api/license/validate   JSON body with license_dna, mikrotik_serial, android_device_id,
                               hotel_code (routeros_version, app_version optional)
It holds no licences, so a well-formed request is refused with 403 and {"detail": ...}; a body
that is not JSON or lacks a required field gets 400. It keeps in memory how often each hotel
code and router serial has asked, and says so in the refusal. Plain http on 127.0.0.1.

  python3 stubs/licence/licence.py [--host 127.0.0.1] [--port 8790]

Port 0 takes any free port. When listening it prints "READY http=<port>". Point the app at it
with the setting license_server_url = http://127.0.0.1:<port>/api/license/validate
"""
import argparse
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

REQUIRED = ("license_dna", "mikrotik_serial", "android_device_id", "hotel_code")


class Registry:
    """No licence is ever issued here; only the refused attempts are counted."""

    def __init__(self):
        self.lock = threading.Lock()
        self.attempts = {}

    def validate(self, req):
        missing = [k for k in REQUIRED if not isinstance(req.get(k), str)]
        if missing:
            return 400, {"detail": "Missing field(s): " + ", ".join(missing)}
        key = (req["hotel_code"], req["mikrotik_serial"])
        with self.lock:
            self.attempts[key] = self.attempts.get(key, 0) + 1
            n = self.attempts[key]
        return 403, {"status": "INVALID",
                     "detail": "No licence is registered for hotel code '%s' on router %s "
                               "(refused attempt %d)" % (req["hotel_code"], req["mikrotik_serial"], n)}


def make_handler(registry):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, obj):
            data = json.dumps(obj).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if self.path.split("?", 1)[0] != "/api/license/validate":
                return self.reply(404, {"detail": "Not found"})
            try:
                req = json.loads(body or b"null")
            except ValueError:
                return self.reply(400, {"detail": "Body is not JSON"})
            if not isinstance(req, dict):
                return self.reply(400, {"detail": "Body is not a JSON object"})
            self.reply(*registry.validate(req))

        def log_message(self, fmt, *args):
            sys.stderr.write("licence: " + fmt % args + "\n")

    return Handler


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8790)
    a = ap.parse_args()
    server = ThreadingHTTPServer((a.host, a.port), make_handler(Registry()))
    print("READY http=%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
