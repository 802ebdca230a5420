#!/usr/bin/env python3
"""Stand-in for the vendor's software-update server (H8) and firmware server (H9).

It reports the files one folder holds. It grants nothing: like the licence check here, it treats
every registration key as not entitled, so a file it reports comes with status BLOCK and no url,
and its file route refuses. Point config.json's "updateServerUrl" and "firmwareServerUrl" at it.

  POST /api/latestUpdate/<serial>           form registrationKey
       -> newest thunder_director_<v>.zip as {"status": "BLOCK", "version", "url": ""},
          or {"status": "FILE_NOT_FOUND"}
  POST /api/latestUpdate/firmware/<serial>  form registrationKey, deviceModel, fileNameStyle (or fileStyle)
       -> newest <fileNameStyle><v>.zip as {"status": "BLOCK", "version", "url": "", "size"}, or 404
  GET  /files/<name>                        403: no key here is entitled to a file

Usage: server.py PORT FOLDER   (listens on 127.0.0.1; PORT 0 picks a free port; prints the port)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

FOLDER = sys.argv[2]


def newest(prefix):
    """The folder's <prefix><version>.zip with the highest version, and that version as 1.2.3."""
    found = []
    for name in os.listdir(FOLDER):
        if name.lower().startswith(prefix.lower()) and name.endswith(".zip"):
            version = name[len(prefix):-4].replace("_", ".")
            try:
                found.append(([int(x) for x in version.split(".")], name, version))
            except ValueError:
                continue
    return max(found)[1:] if found else (None, None)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        field = lambda key: form.get(key, [""])[0]
        parts = self.path.strip("/").split("/")
        firmware = parts[:3] == ["api", "latestUpdate", "firmware"]
        if not firmware and parts[:2] != ["api", "latestUpdate"]:
            return self.reply(404, b"{}")
        prefix = (field("fileNameStyle") or field("fileStyle")) if firmware else "thunder_director_"
        name, version = newest(prefix) if prefix else (None, None)
        if name is None:
            return self.reply(404, b"{}") if firmware else self.reply(200, b'{"status": "FILE_NOT_FOUND"}')
        answer = {"status": "BLOCK", "version": version, "url": ""}
        if firmware:
            answer["size"] = os.path.getsize(os.path.join(FOLDER, name))
        self.reply(200, json.dumps(answer).encode())

    def do_GET(self):
        if not self.path.startswith("/files/"):
            return self.reply(404, b"not found", "text/plain")
        self.reply(403, b"not entitled", "text/plain")


server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
print(server.server_address[1], flush=True)
server.serve_forever()
