#!/usr/bin/env python3
"""Stand-in for Google Drive's upload endpoint: stores each backup the app uploads.

Serves the one route DriveBackupManager calls:
  POST /upload/drive/v3/files?uploadType=multipart   multipart/related body: a JSON metadata part
                                                     ({"name": ..., "appProperties": {"account": ...}})
                                                     then the file bytes
Each upload is written to <dir>/<account>/<name> (a repeated name is replaced) and answered like
Drive with {"kind": "drive#file", "id": ..., "name": ...}; a body that is not such a multipart
upload gets 400. Plain http on 127.0.0.1.

  python3 stubs/drive/drive.py [--host 127.0.0.1] [--port 8791] [--dir /tmp/drive-uploads]

Port 0 takes any free port. When listening it prints "READY http=<port>". Point the app at it
with the setting drive_upload_url = http://127.0.0.1:<port>/upload/drive/v3/files?uploadType=multipart
"""
import argparse
import json
import os
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

LOCK = threading.Lock()


def parse_related(body, content_type):
    """Splits a multipart/related body into (metadata dict, file bytes)."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not content_type or not content_type.startswith("multipart/related") or not m:
        raise ValueError("expected multipart/related with a boundary")
    delim = b"--" + m.group(1).encode()
    parts = []
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        head, sep, data = chunk.partition(b"\r\n\r\n")
        if not sep:
            raise ValueError("part without headers")
        parts.append(data[:-2] if data.endswith(b"\r\n") else data)
    if len(parts) != 2:
        raise ValueError("expected a metadata part and a media part")
    meta = json.loads(parts[0].decode("utf-8"))
    if not isinstance(meta, dict) or not meta.get("name"):
        raise ValueError("metadata without a name")
    return meta, parts[1]


def safe(name):
    name = os.path.basename(str(name))
    if name in ("", ".", ".."):
        raise ValueError("bad name")
    return name


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path != "/upload/drive/v3/files" or parse_qs(url.query).get("uploadType") != ["multipart"]:
            return self.reply(404, {"error": {"code": 404, "message": "Not Found"}})
        try:
            meta, data = parse_related(body, self.headers.get("Content-Type"))
            name = safe(meta["name"])
            account = safe((meta.get("appProperties") or {}).get("account") or "unknown")
        except (ValueError, UnicodeDecodeError) as e:
            return self.reply(400, {"error": {"code": 400, "message": str(e)}})
        folder = os.path.join(self.server.root, account)
        with LOCK:
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, name), "wb") as f:
                f.write(data)
        print("stored %s/%s (%d bytes)" % (account, name, len(data)), flush=True)
        self.reply(200, {"kind": "drive#file", "id": uuid.uuid4().hex, "name": name})

    def log_message(self, fmt, *args):
        sys.stderr.write("drive: " + fmt % args + "\n")


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8791)
    ap.add_argument("--dir", default="/tmp/drive-uploads")
    a = ap.parse_args()
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    srv.root = a.dir
    os.makedirs(a.dir, exist_ok=True)
    print("READY http=%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
