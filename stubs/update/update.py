#!/usr/bin/env python3
"""Stand-in for the app backend's update service: describes the release it holds and serves its APK.

Routes (the ones UpdateManager calls):
  GET /api/app/update[?package=...]   JSON UpdateInfo of the held release: latestVersionCode,
                                      latestVersionName, minVersionCode, apkUrl (on this server),
                                      apkSha256 (of the file), releaseNotes, forceUpdate
  GET /apk/<name>                     the APK bytes with Content-Length
Anything else is 404. Plain http on 127.0.0.1.

  python3 stubs/update/update.py --apk FILE --version-code N --version-name X
      [--min-version-code M] [--force] [--notes TEXT] [--host 127.0.0.1] [--port 8792]

Port 0 takes any free port. When listening it prints "READY http=<port>". Point the app at it with
the setting update_server_url = http://127.0.0.1:<port>
"""
import argparse
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

RELEASE = {}


def load_release(apk_path, version_code, version_name, min_code, force, notes):
    with open(apk_path, "rb") as f:
        data = f.read()
    return {
        "data": data,
        "name": os.path.basename(apk_path) or "update.apk",
        "latestVersionCode": int(version_code),
        "latestVersionName": str(version_name),
        "minVersionCode": int(min_code),
        "apkSha256": hashlib.sha256(data).hexdigest(),
        "releaseNotes": notes,
        "forceUpdate": bool(force),
    }


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        rel = RELEASE
        if path == "/api/app/update":
            host = self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]
            info = {k: v for k, v in rel.items() if k not in ("data", "name")}
            info["apkUrl"] = "http://%s/apk/%s" % (host, rel["name"])
            self.send(200, json.dumps(info).encode())
        elif path == "/apk/" + rel["name"]:
            self.send(200, rel["data"], "application/vnd.android.package-archive")
        else:
            self.send(404, b'{"error":"not found"}')

    def log_message(self, fmt, *args):
        sys.stderr.write("update: " + (fmt % args) + "\n")


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=8792)
    p.add_argument("--apk", required=True)
    p.add_argument("--version-code", type=int, required=True)
    p.add_argument("--version-name", required=True)
    p.add_argument("--min-version-code", type=int, default=0)
    p.add_argument("--force", action="store_true")
    p.add_argument("--notes", default="")
    a = p.parse_args()
    RELEASE.update(load_release(a.apk, a.version_code, a.version_name, a.min_version_code, a.force, a.notes))
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print("READY http=%d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
