#!/usr/bin/env python3
"""Stand-in for one Global Cache unit (iTach, GC-100, Flex), not the real thing.

Written from what the director sends and parses (GlobalCacheService, DeviceDiscovery, SendGcCommand,
ListenerManager). It binds its own loopback address and keeps its state in memory:
- beacon: every --interval s a UDP datagram "AMXB<-UUID=GlobalCache_<MAC>>...<-Model=..>
  <-Config-URL=http://<ip>>..." to --beacon (default 127.0.0.1:9131; the director's setting
  gcBeaconAddress/gcBeaconPort must match). GC-100 models send UUID=GC100_<MAC>_GlobalCache.
- TCP 4998: commands ending in CR, replies ending in CR: getdevices, getstate/setstate,m:p[,v],
  get_IR/set_IR,m:p[,mode], get_RELAY/set_RELAY,m:p[,type], get_SENSORNOTIFY/set_SENSORNOTIFY,
  m:p[,notifyport,timer[,debounce]], get_IRL/stop_IRL, receiveIR,m:p,enabled|disabled, sendir,
  stopir, set_NET,0:1,DHCP|STATIC[,ip,mask,gw], set_RELAYSENSOR,1:1. Errors: "ERR 001" unknown
  command, "ERR 002" bad connector, "ERR 003" bad value, "ERR IR008" receiveIR on a port that is
  not in RECEIVER mode. Connectors m:p with m 1-5 and p 1-4 exist on every model.
- sensors: a sensor change is sent as the datagram "sensornotify,1:p,<state>" from this address to
  the beacon address on the port's notify port (if set), and again every <timer> s if timer > 0.
- TCP 4999 / 5000: serial pass-through of serial ports 1 and 2; a loopback plug sits on each, so
  the bytes sent come back.
- HTTP (--http-port, default 80): POST /config.htm, /serial.htm, /ir.htm (forms; ir.htm fields
  IR<n>PORT/IR<n>TIMER are sensor 1:<n+1>, n as the web UI's 0-based selectedIO); JSON GET/PUT
  /api/v1/network, /api/host/config?expand=2, /api/host/config/network,
  /api/host/modules/1/ports/1/config, /api/host/modules/1/sensors/ports/N/notify,
  /api/host/modules/1/switch.
Lines on stdin act on the unit from outside: "sensor <p> <0|1>" changes sensor 1:p; "ir <code>"
is an IR remote pressed at the unit (learners get "sendir,1:1,1,<code>", enabled receivers
"sendir,1:<p>,1,<code>").
"""
import argparse
import json
import re
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

ap = argparse.ArgumentParser(description="Global Cache unit stand-in")
ap.add_argument("--ip", default="127.0.0.20")
ap.add_argument("--mac", default="000C1E0A0B0C")
ap.add_argument("--model", default="iTachIP2CC")
ap.add_argument("--beacon", default="127.0.0.1:9131")
ap.add_argument("--interval", type=float, default=10)
ap.add_argument("--http-port", type=int, default=80)
args = ap.parse_args()
BEACON_HOST, BEACON_PORT = args.beacon.rsplit(":", 1)

lock = threading.RLock()
state = {}        # "m:p" -> relay or sensor state
ir_mode = {}      # "m:p" -> IR, SENSOR, SENSOR_NOTIFY, IR_BLASTER, LED_LIGHTING, RECEIVER
relay_type = {}   # "m:p" -> SPST, SPDT, DPDT, Disabled
notify = {}       # "m:p" -> [notify port, timer s, debounce ms]
net = {"dhcp": True, "ip": args.ip, "mask": "255.0.0.0", "gateway": "127.0.0.1", "dns1": "127.0.0.1",
       "dns2": "", "hostname": "GC-" + args.mac[-6:]}
serial = {"baudrate": 9600, "parity": "parity_no", "stopbits": 1, "flowcontrol": "flow_none",
          "gender": "male", "duplex": "full", "multiport": "0", "databits": 8}
switch = {"state": "2:1"}
clients = []      # open 4998 connections: {"sock", "learn", "receive": set of m:p}
IR_MODES = ("IR", "SENSOR", "SENSOR_NOTIFY", "IR_BLASTER", "IRTRIGGER", "LED_LIGHTING", "RECEIVER")
RELAY_TYPES = ("SPST", "SPDT", "DPDT", "Disabled")


def log(text):
    print(text, flush=True)


def connector(addr):
    m = re.fullmatch(r"([1-5]):([1-4])", addr or "")
    return m.group(0) if m else None


def devices():
    kind = "RELAY" if re.search("CC|RL3|RELAY", args.model) else "SERIAL" if re.search("SL|232", args.model) else "IR"
    return "device,0,0 ETHERNET\rdevice,1,3 %s\rendlistdevices" % kind


def command(line, client):
    """One 4998 command; returns the reply without its CR (None: no reply)."""
    parts = line.split(",")
    cmd, addr, values = parts[0], (parts[1] if len(parts) > 1 else ""), parts[2:]
    if cmd == "getdevices":
        return devices()
    if cmd == "get_IRL":
        client["learn"] = True
        return "IR Learner Enabled"
    if cmd == "stop_IRL":
        client["learn"] = False
        return "IR Learner Disabled"
    if cmd == "set_NET":
        if addr != "0:1" or not values or values[0] not in ("DHCP", "STATIC") or (values[0] == "STATIC" and len(values) < 4):
            return "ERR 003"
        with lock:
            net["dhcp"] = values[0] == "DHCP"
            if not net["dhcp"]:
                net["ip"], net["mask"], net["gateway"] = values[1:4]
        return "NET," + ",".join(parts[1:])
    if cmd == "set_RELAYSENSOR":
        with lock:
            state.clear(); relay_type.clear(); ir_mode.clear()
        return "RELAYSENSOR," + addr
    c = connector(addr)
    known = ("getstate", "setstate", "get_IR", "set_IR", "get_RELAY", "set_RELAY", "get_SENSORNOTIFY",
             "set_SENSORNOTIFY", "receiveIR", "sendir", "stopir")
    if cmd not in known:
        return "ERR 001"
    if c is None:
        return "ERR 002"
    with lock:
        if cmd == "getstate":
            return "state,%s,%d" % (c, state.get(c, 0))
        if cmd == "setstate":
            if not values or values[0] not in ("0", "1", "2"):
                return "ERR 003"
            state[c] = int(values[0])
            return "state,%s,%s" % (c, values[0])
        if cmd == "get_IR":
            return "IR,%s,%s" % (c, ir_mode.get(c, "IR"))
        if cmd == "set_IR":
            if not values or values[0] not in IR_MODES:
                return "ERR 003"
            ir_mode[c] = values[0]
            return "IR,%s,%s" % (c, values[0])
        if cmd == "get_RELAY":
            return "RELAY,%s,%s" % (c, relay_type.get(c, "SPST"))
        if cmd == "set_RELAY":
            if not values or values[0] not in RELAY_TYPES:
                return "ERR 003"
            relay_type[c] = values[0]
            return "RELAY,%s,%s" % (c, values[0])
        if cmd == "get_SENSORNOTIFY":
            return "SENSORNOTIFY,%s,%d,%d,%d" % ((c,) + tuple(notify.get(c, [0, 0, 100])))
        if cmd == "set_SENSORNOTIFY":
            if len(values) < 2 or not all(v.isdigit() for v in values[:3]):
                return "ERR 003"
            notify[c] = [int(values[0]), int(values[1]), int(values[2]) if len(values) > 2 else 100]
            return "SENSORNOTIFY,%s,%d,%d,%d" % ((c,) + tuple(notify[c]))
        if cmd == "receiveIR":
            if not values or values[0] not in ("enabled", "disabled"):
                return "ERR 003"
            if ir_mode.get(c, "IR") != "RECEIVER":
                return "ERR IR008"
            (client["receive"].add if values[0] == "enabled" else client["receive"].discard)(c)
            return line
        if cmd == "sendir":
            if ir_mode.get(c, "IR") not in ("IR", "IR_BLASTER") or len(values) < 2:
                return "ERR 003"
            return "completeir,%s,%s" % (c, values[0])
        return "stopir," + c


def serve_commands(sock):
    client = {"sock": sock, "learn": False, "receive": set()}
    with lock:
        clients.append(client)
    buf = b""
    try:
        while True:
            data = sock.recv(4096)
            if not data:
                break
            buf += data
            while b"\r" in buf:
                raw, buf = buf.split(b"\r", 1)
                line = raw.decode("latin-1").strip()
                if line:
                    reply = command(line, client)
                    log("4998 %s -> %s" % (line, reply))
                    if reply is not None:
                        sock.sendall((reply + "\r").encode("latin-1"))
    except OSError:
        pass
    finally:
        with lock:
            clients.remove(client)
        sock.close()


def serve_serial(sock, port):
    try:
        while True:
            data = sock.recv(4096)
            if not data:
                break
            log("serial %d <- %r" % (port, data))
            sock.sendall(data)
    except OSError:
        pass
    sock.close()


def listen(port, handler, *extra):
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind((args.ip, port))
    srv.listen()

    def accept():
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=handler, args=(conn,) + extra, daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind((args.ip, 0))


def beacon():
    uuid = ("GC100_%s_GlobalCache" if args.model.upper().startswith("GC-100") else "GlobalCache_%s") % args.mac
    text = ("AMXB<-UUID=%s><-SDKClass=Utility><-Make=GlobalCache><-Model=%s><-Revision=710-1001-05>"
            "<-Config-Name=%s><-Config-URL=http://%s><-Status=Ready>\r") % (uuid, args.model, net["hostname"], args.ip)
    while True:
        udp.sendto(text.encode(), (BEACON_HOST, int(BEACON_PORT)))
        time.sleep(args.interval)


def send_notify(c):
    with lock:
        port = notify.get(c, [0])[0]
        text = "sensornotify,%s,%d\r" % (c, state.get(c, 0))
    if port:
        udp.sendto(text.encode(), (BEACON_HOST, port))
        log("notify %s to %s:%d" % (text.strip(), BEACON_HOST, port))


def notify_timers():
    last = {}
    while True:
        time.sleep(0.2)
        with lock:
            due = [c for c, (port, timer, _) in notify.items() if port and timer and time.time() - last.get(c, 0) >= timer]
        for c in due:
            last[c] = time.time()
            send_notify(c)


def remote(line):
    words = line.split()
    if len(words) == 3 and words[0] == "sensor" and connector("1:" + words[1]) and words[2] in ("0", "1"):
        c = "1:" + words[1]
        with lock:
            changed = state.get(c, 0) != int(words[2])
            state[c] = int(words[2])
        if changed:
            send_notify(c)
    elif len(words) == 2 and words[0] == "ir":
        with lock:
            targets = [(cl["sock"], "sendir,1:1,1," + words[1]) for cl in clients if cl["learn"]]
            targets += [(cl["sock"], "sendir,%s,1,%s" % (c, words[1])) for cl in clients for c in cl["receive"]]
        for sock, text in targets:
            try:
                sock.sendall((text + "\r").encode("latin-1"))
            except OSError:
                pass
    else:
        log("unknown: %s (use: sensor <p> <0|1> | ir <code>)" % line)


class Http(BaseHTTPRequestHandler):
    def reply(self, body, kind="application/json"):
        data = body.encode()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()

    def page(self, title, fields):
        inputs = "".join('<input name="%s" value="%s">' % (k, v) for k, v in fields.items())
        return self.reply("<html><body><h1>%s</h1><form method=post>%s<input type=submit name=clksubmit value=Save>"
                          "</form></body></html>" % (title, inputs), "text/html")

    def do_POST(self):
        form = {k: v[-1] for k, v in parse_qs(self.body()).items()}
        path = urlparse(self.path).path
        with lock:
            if path == "/config.htm":
                if "IP" in form:
                    net.update(dhcp=form.get("DHCP") == "on", ip=form["IP"], gateway=form.get("GATEWAY", ""),
                               mask=form.get("MASK", ""))
                return self.page("Network", {"MAC": args.mac, "IP": net["ip"], "GATEWAY": net["gateway"],
                                             "MASK": net["mask"], "DHCP": "on" if net["dhcp"] else "off"})
            if path == "/serial.htm":
                for key in ("MULTIPORT", "STOPBITS", "DATABITS"):
                    if key in form:
                        serial[key.lower()] = form[key]
                return self.page("Serial", {k.upper(): serial[k] for k in ("multiport", "stopbits", "databits", "baudrate")})
            if path == "/ir.htm":
                for key, value in form.items():
                    m = re.fullmatch(r"IR(\d)(PORT|TIMER)", key)
                    if m and value.isdigit() and connector("1:%d" % (int(m.group(1)) + 1)):
                        notify.setdefault("1:%d" % (int(m.group(1)) + 1), [0, 0, 100])[m.group(2) == "TIMER"] = int(value)
                fields = {}
                for n in range(3):
                    port, timer, _ = notify.get("1:%d" % (n + 1), [0, 0, 100])
                    fields.update({"IR%dPORT" % n: port, "IR%dTIMER" % n: timer})
                return self.page("Sensor notify", fields)
        self.send_error(404)

    def do_GET(self):
        self.json(None)

    def do_PUT(self):
        try:
            self.json(json.loads(self.body() or "{}"))
        except ValueError:
            self.send_error(400)

    def json(self, put):
        path = urlparse(self.path).path
        with lock:
            if path == "/api/v1/network":
                if put is not None:
                    net.update(dhcp=str(put.get("dhcp")).lower() == "true", ip=put.get("ipAddress", net["ip"]),
                               mask=put.get("subnetMask", net["mask"]), gateway=put.get("gateway", net["gateway"]),
                               dns1=put.get("primaryDNSServer", net["dns1"]), dns2=put.get("secondaryDNSServer", net["dns2"]),
                               hostname=put.get("netBIOSName", net["hostname"]))
                return self.reply(json.dumps({"dhcp": str(net["dhcp"]).lower(), "ipAddress": net["ip"], "subnetMask": net["mask"],
                                              "gateway": net["gateway"], "primaryDNSServer": net["dns1"],
                                              "secondaryDNSServer": net["dns2"], "netBIOSName": net["hostname"]}))
            if path in ("/api/host/config", "/api/host/config/network"):
                if put is not None:
                    net.update(dhcp=put.get("DHCP") == "Client", ip=put.get("IPaddress", net["ip"]),
                               mask=put.get("subnetMask", net["mask"]), gateway=put.get("gateway", net["gateway"]),
                               dns1=put.get("DNS1", net["dns1"]), dns2=put.get("DNS2", net["dns2"]),
                               hostname=put.get("hostname", net["hostname"]))
                network = {"DHCP": "Client" if net["dhcp"] else "Disabled", "IPaddress": net["ip"], "subnetMask": net["mask"],
                           "gateway": net["gateway"], "DNS1": net["dns1"], "DNS2": net["dns2"], "hostname": net["hostname"]}
                return self.reply(json.dumps(network if path.endswith("network") else
                                             {"model": args.model, "MAC": args.mac, "network": network}))
            if path == "/api/host/modules/1/ports/1/config":
                if put is not None:
                    serial.update({k: v for k, v in put.items() if k in serial})
                return self.reply(json.dumps({k: serial[k] for k in ("baudrate", "parity", "stopbits", "flowcontrol", "gender", "duplex")}))
            m = re.fullmatch(r"/api/host/modules/1/sensors/ports/(\d)/notify", path)
            if m and connector("1:" + m.group(1)):
                entry = notify.setdefault("1:" + m.group(1), [0, 0, 100])
                if put is not None:
                    entry[0], entry[1] = int(put.get("port", entry[0])), int(put.get("timer", entry[1]))
                return self.reply(json.dumps({"port": entry[0], "timer": entry[1], "debounce": entry[2]}))
            if path == "/api/host/modules/1/switch":
                if put is not None and re.fullmatch(r"2:\d", str(put.get("state"))):
                    switch["state"] = put["state"]
                return self.reply(json.dumps(switch))
        self.send_error(404)

    def log_message(self, fmt, *a):
        log("http " + fmt % a)


listen(4998, serve_commands)
listen(4999, serve_serial, 1)
listen(5000, serve_serial, 2)
http = ThreadingHTTPServer((args.ip, args.http_port), Http)
threading.Thread(target=http.serve_forever, daemon=True).start()
threading.Thread(target=beacon, daemon=True).start()
threading.Thread(target=notify_timers, daemon=True).start()
log("Global Cache stand-in %s (%s, MAC %s) ready" % (args.ip, args.model, args.mac))
for stdin_line in iter(sys.stdin.readline, ""):
    if stdin_line.strip():
        remote(stdin_line.strip())
threading.Event().wait()
