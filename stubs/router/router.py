#!/usr/bin/env python3
"""Stand-in for the hotel's MikroTik router: a small RouterOS v7 REST server (/rest/...).

Serves the menus the app's MikroTikApi and its raw OkHttp calls use, kept in memory:
  GET    /rest/<menu>            list the records (single-record menus: the record)
  GET    /rest/<menu>/<id|name>  one record
  PUT    /rest/<menu>            add a record; answers the record with its new ".id"
  PATCH  /rest/<menu>/<id|name>  set fields (single-record menus: PATCH /rest/<menu>)
  DELETE /rest/<menu>/<id|name>  remove (204)
  POST   /rest/system/script/<name>/run   run a script (counts run-count)
  POST   /rest/ip/hotspot/active/login    log a hotspot user in (checks the user's password,
                                          adds an active session, marks the host authorized)
All values are strings, as RouterOS answers them. Every request needs HTTP Basic auth with the
configured user/password (401 otherwise). Plain http and https (self-signed certificate made
with openssl at start) are served on 127.0.0.1.

  python3 stubs/router/router.py [--host 127.0.0.1] [--http-port 80] [--https-port 443]
          [--no-https] [--user HotelPulse] [--password ''] [--seed state.json]

Ports may be 0 (any free port). When listening it prints "READY http=<port> https=<port>".
The seed file sets up the device: {"<menu>": [records]} replaces a list menu's records,
{"<menu>": {fields}} sets fields of a single-record menu, e.g.
  {"system/routerboard": {"serial-number": "HF0123", "model": "RB4011"},
   "ip/dhcp-server/lease": [{"address": "10.5.50.20", "mac-address": "AA:BB:CC:00:11:22"}]}
"""
import argparse
import base64
import json
import os
import shutil
import ssl
import subprocess
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

LIST_MENUS = [
    "interface", "interface/list", "ip/address", "ip/arp", "ip/dhcp-server/lease",
    "ip/dns/static", "ip/firewall/filter", "ip/firewall/mangle", "ip/firewall/nat",
    "ip/hotspot", "ip/hotspot/active", "ip/hotspot/host", "ip/hotspot/ip-binding",
    "ip/hotspot/profile", "ip/hotspot/user", "ip/hotspot/user/profile",
    "ip/hotspot/walled-garden", "ip/hotspot/walled-garden/ip", "ip/service",
    "queue/simple", "queue/type", "system/scheduler", "system/script",
]
SINGLE_MENUS = ["ip/dns", "system/clock", "system/identity", "system/ntp/client",
                "system/resource", "system/routerboard"]
# Menus where RouterOS refuses a second record with the same name.
UNIQUE_NAMES = {"interface", "interface/list", "ip/hotspot", "ip/hotspot/profile",
                "ip/hotspot/user", "ip/hotspot/user/profile", "queue/simple", "queue/type",
                "system/scheduler", "system/script"}

START = time.time()


def default_state():
    lists = {m: [] for m in LIST_MENUS}
    lists["interface"] = [
        {"name": n, "type": t, "running": "true", "disabled": "false", "rx-byte": "0",
         "tx-byte": "0", "mac-address": "48:8F:5A:00:00:0%d" % i}
        for i, (n, t) in enumerate([("ether1", "ether"), ("ether2", "ether"), ("ether3", "ether"),
                                     ("ether4", "ether"), ("ether5", "ether"), ("bridge", "bridge")])]
    lists["interface/list"] = [{"name": "WAN"}, {"name": "LAN"}]
    lists["ip/address"] = [{"address": "192.168.88.1/24", "network": "192.168.88.0",
                            "interface": "bridge", "disabled": "false"}]
    lists["ip/service"] = [{"name": n, "port": p, "disabled": "false"} for n, p in
                           [("telnet", "23"), ("ftp", "21"), ("www", "80"), ("ssh", "22"),
                            ("www-ssl", "443"), ("api", "8728"), ("winbox", "8291"),
                            ("api-ssl", "8729")]]
    lists["ip/hotspot/profile"] = [{"name": "default", "dns-name": "", "login-by": "cookie,http-chap"}]
    lists["ip/hotspot/user/profile"] = [{"name": "default", "shared-users": "1"}]
    lists["queue/type"] = [{"name": n, "kind": k} for n, k in
                           [("default", "pfifo"), ("ethernet-default", "pfifo"),
                            ("pcq-upload-default", "pcq"), ("pcq-download-default", "pcq"),
                            ("default-small", "pfifo")]]
    single = {
        "ip/dns": {"servers": "", "allow-remote-requests": "true", "cache-size": "2048KiB"},
        "system/clock": {"time-zone-name": "manual", "time-zone-autodetect": "true"},
        "system/identity": {"name": "MikroTik"},
        "system/ntp/client": {"enabled": "false", "mode": "unicast", "servers": "", "status": "stopped"},
        "system/resource": {"board-name": "hAP ac2", "architecture-name": "arm", "version": "7.14.3 (stable)",
                            "cpu": "ARM", "cpu-count": "4", "cpu-load": "3", "free-memory": "201326592",
                            "total-memory": "268435456", "free-hdd-space": "3145728",
                            "total-hdd-space": "16777216"},
        "system/routerboard": {"routerboard": "true", "board-name": "hAP ac2", "model": "RBD52G-5HacD2HnD",
                               "serial-number": "HF00000000", "firmware-type": "ipq4000L",
                               "current-firmware": "7.14.3", "upgrade-firmware": "7.14.3"},
    }
    return lists, single


class Router:
    def __init__(self):
        self.lock = threading.Lock()
        self.lists, self.single = default_state()
        self.next_id = {m: 1 for m in LIST_MENUS}
        for menu, recs in self.lists.items():
            self.lists[menu] = [self._new(menu, r) for r in recs]

    def _new(self, menu, fields):
        rec = {".id": "*%X" % self.next_id[menu]}
        self.next_id[menu] += 1
        rec.update({k: text(v) for k, v in fields.items()})
        return rec

    def seed(self, data):
        for menu, value in data.items():
            if isinstance(value, dict):
                if menu not in self.single:
                    raise SystemExit("seed: %s is not a single-record menu" % menu)
                self.single[menu].update({k: text(v) for k, v in value.items()})
            else:
                if menu not in self.lists:
                    raise SystemExit("seed: %s is not a list menu" % menu)
                self.lists[menu] = [self._new(menu, r) for r in value]

    @staticmethod
    def split(path):
        """('list'|'single', menu, rest) for a path below /rest/, or None."""
        path = path.strip("/")
        if path in SINGLE_MENUS:
            return "single", path, ""
        best = None
        for m in LIST_MENUS:
            if path == m or path.startswith(m + "/"):
                if best is None or len(m) > len(best):
                    best = m
        if best is None:
            return None
        return "list", best, path[len(best) + 1:]

    def find(self, menu, key):
        for r in self.lists[menu]:
            if r[".id"] == key:
                return r
        for r in self.lists[menu]:
            if r.get("name") == key:
                return r
        return None

    def handle(self, method, path, body):
        """Returns (status, json-able body or None)."""
        where = self.split(path)
        if where is None:
            return 400, err(400, "no such command or directory (%s)" % path)
        kind, menu, rest = where
        with self.lock:
            if kind == "single":
                rec = self.single[menu]
                if method == "GET":
                    return 200, self.live(menu, rec)
                if method == "PATCH" and isinstance(body, dict):
                    rec.update({k: text(v) for k, v in body.items()})
                    return 200, rec
                return 400, err(400, "no such command")
            if method == "GET" and not rest:
                return 200, self.lists[menu]
            if method == "PUT" and not rest:
                if not isinstance(body, dict):
                    return 400, err(400, "expected an object")
                name = body.get("name")
                if menu in UNIQUE_NAMES and name is not None and \
                        any(r.get("name") == text(name) for r in self.lists[menu]):
                    return 400, err(400, "failure: already have such name")
                rec = self._new(menu, body)
                rec.setdefault("disabled", "false")
                self.lists[menu].append(rec)
                return 201, rec
            if method == "POST":
                return self.command(menu, rest, body if isinstance(body, dict) else {})
            key, _, tail = rest.partition("/")
            rec = self.find(menu, key) if key and not tail else None
            if rec is None:
                return 404, err(404, "no such item")
            if method == "GET":
                return 200, rec
            if method == "PATCH" and isinstance(body, dict):
                rec.update({k: text(v) for k, v in body.items() if k != ".id"})
                return 200, rec
            if method == "DELETE":
                self.lists[menu].remove(rec)
                return 204, None
            return 400, err(400, "no such command")

    def command(self, menu, rest, body):
        if menu == "system/script" and rest.endswith("/run"):
            script = self.find(menu, rest[:-len("/run")])
            if script is None:
                return 400, err(400, "no such item")
            script["run-count"] = str(int(script.get("run-count", "0")) + 1)
            script["last-started"] = time.strftime("%Y-%m-%d %H:%M:%S")
            return 200, {}
        if menu == "ip/hotspot/active" and rest == "login":
            user = self.find("ip/hotspot/user", text(body.get("user", "")))
            if user is None or user.get("password", "") != text(body.get("password", "")):
                return 400, err(400, "failure: invalid username or password")
            mac, ip = text(body.get("mac-address", "")), text(body.get("ip", ""))
            host = next((h for h in self.lists["ip/hotspot/host"]
                         if (mac and h.get("mac-address", "").upper() == mac.upper())
                         or (ip and h.get("address") == ip)), None)
            if host is not None:
                host["authorized"] = "true"
                mac = mac or host.get("mac-address", "")
                ip = ip or host.get("address", "")
            self.lists["ip/hotspot/active"].append(self._new("ip/hotspot/active", {
                "user": user["name"], "address": ip, "mac-address": mac,
                "server": next((h.get("name", "") for h in self.lists["ip/hotspot"]), "all"),
                "login-by": "http-chap", "uptime": "0s"}))
            return 200, []
        return 400, err(400, "no such command")

    def live(self, menu, rec):
        if menu == "system/resource":
            rec = dict(rec)
            rec["uptime"] = uptime(int(time.time() - START))
        elif menu == "system/clock":
            rec = dict(rec)
            rec["date"] = time.strftime("%Y-%m-%d")
            rec["time"] = time.strftime("%H:%M:%S")
        return rec


def text(v):
    if isinstance(v, bool):
        return "true" if v else "false"
    return v if isinstance(v, str) else json.dumps(v) if isinstance(v, (list, dict)) else str(v)


def uptime(s):
    d, s = divmod(s, 86400)
    h, s = divmod(s, 3600)
    m, s = divmod(s, 60)
    return ("%dd" % d if d else "") + ("%dh" % h if h else "") + ("%dm" % m if m else "") + "%ds" % s


def err(code, detail):
    return {"error": code, "message": {400: "Bad Request", 401: "Unauthorized", 404: "Not Found"}[code],
            "detail": detail}


def make_handler(router, user, password):
    expected = "Basic " + base64.b64encode(("%s:%s" % (user, password)).encode()).decode()

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            sys.stderr.write("router: %s %s\n" % (self.address_string(), fmt % args))

        def reply(self, status, obj, extra=None):
            data = b"" if obj is None else json.dumps(obj).encode()
            self.send_response(status)
            if obj is not None:
                self.send_header("Content-Type", "application/json")
            for k, v in (extra or {}).items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def serve(self):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            if self.headers.get("Authorization") != expected:
                return self.reply(401, err(401, "unauthorized"), {"WWW-Authenticate": 'Basic realm="REST API"'})
            path = unquote(self.path.split("?", 1)[0])
            if not path.startswith("/rest/"):
                return self.reply(404, err(404, "not found"))
            try:
                body = json.loads(raw) if raw.strip() else None
            except ValueError:
                return self.reply(400, err(400, "JSON parse error"))
            status, obj = router.handle(self.command, path[len("/rest/"):], body)
            self.reply(status, obj)

        do_GET = do_PUT = do_PATCH = do_DELETE = do_POST = serve

    return Handler


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, handler, context):
        self.context = context
        super().__init__(addr, handler)

    def finish_request(self, request, client_address):
        # Handshake in the request's own thread, so one stalled client blocks nobody.
        request.settimeout(10)
        try:
            request = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        super().finish_request(request, client_address)


def tls_context():
    tmp = tempfile.mkdtemp(prefix="router-stand-in-")
    cert, key = os.path.join(tmp, "cert.pem"), os.path.join(tmp, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                    "-nodes", "-keyout", key, "-out", cert, "-days", "3650", "-subj", "/CN=MikroTik"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    shutil.rmtree(tmp)
    return ctx


def main():
    ap = argparse.ArgumentParser(description="MikroTik RouterOS REST stand-in")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--http-port", type=int, default=80)
    ap.add_argument("--https-port", type=int, default=443)
    ap.add_argument("--no-https", action="store_true")
    ap.add_argument("--user", default="HotelPulse")
    ap.add_argument("--password", default="")
    ap.add_argument("--seed", help="JSON file with the device's initial state")
    a = ap.parse_args()

    router = Router()
    if a.seed:
        with open(a.seed) as f:
            router.seed(json.load(f))
    handler = make_handler(router, a.user, a.password)
    servers = [ThreadingHTTPServer((a.host, a.http_port), handler)]
    servers[0].daemon_threads = True
    if not a.no_https:
        servers.append(TlsServer((a.host, a.https_port), handler, tls_context()))
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("READY http=%d https=%d" % (servers[0].server_address[1],
                                      servers[1].server_address[1] if len(servers) > 1 else -1), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
