#!/usr/bin/env python3
"""Stand-in for the Global Cache cloud IR database (H6), not the real thing.

Serves, from the data file irdb.json next to it, what GlobalCacheService and GcRoutes ask for:
  POST /api/account/login            form Email, Password -> {"Email", "ApiKey"} (401 if unknown)
  GET  /api/brands                   -> [{"Brand"}]
  GET  /api/brands/{b}/types         -> [{"Brand", "Type"}]
  GET  /api/brands/{b}/types/{t}/models -> [{"Brand", "Type", "Model", "Codeset"}]
  GET  /api/codesets/{c}?output=direct&apikey=K -> [{"Function", "Code"}] (401 without a logged-in key)
Point the director's config setting cloudDatabaseUrl at http://<address>:<port>/api.
Usage: irdb.py [address] [port]   (defaults 127.0.0.21 8081)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "irdb.json")))
logged_in = set()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, value):
        body = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode())
        if urlparse(self.path).path != "/api/account/login":
            return self.reply(404, {"Message": "not found"})
        for account in DATA["accounts"]:
            if [account["Email"]] == form.get("Email") and [account["Password"]] == form.get("Password"):
                logged_in.add(account["ApiKey"])
                return self.reply(200, {"Email": account["Email"], "ApiKey": account["ApiKey"]})
        self.reply(401, {"Message": "invalid email or password"})

    def do_GET(self):
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.split("/")[2:]] if url.path.startswith("/api/") else []
        brands = DATA["brands"]
        if parts == ["brands"]:
            return self.reply(200, [{"Brand": b} for b in sorted(brands)])
        if len(parts) == 3 and parts[0] == "brands" and parts[1] in brands and parts[2] == "types":
            return self.reply(200, [{"Brand": parts[1], "Type": t} for t in sorted(brands[parts[1]])])
        if (len(parts) == 5 and parts[0] == "brands" and parts[1] in brands and parts[2] == "types"
                and parts[3] in brands[parts[1]] and parts[4] == "models"):
            models = brands[parts[1]][parts[3]]
            return self.reply(200, [{"Brand": parts[1], "Type": parts[3], "Model": m, "Codeset": models[m]} for m in sorted(models)])
        if len(parts) == 2 and parts[0] == "codesets":
            if parse_qs(url.query).get("apikey", [""])[0] not in logged_in:
                return self.reply(401, {"Message": "log in first"})
            if parts[1] in DATA["codesets"]:
                return self.reply(200, [{"Function": f, "Code": c} for f, c in DATA["codesets"][parts[1]].items()])
        self.reply(404, {"Message": "not found"})


if __name__ == "__main__":
    address = sys.argv[1] if len(sys.argv) > 1 else "127.0.0.21"
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8081
    print("IR database stand-in on http://%s:%d/api" % (address, port), flush=True)
    ThreadingHTTPServer((address, port), Handler).serve_forever()
