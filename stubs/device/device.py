#!/usr/bin/env python3
"""Device stand-in: plays one or more of the AV-over-IP encoders and decoders the director
controls. It is a small stand-in written from what the director sends and parses, not the real
firmware.

Each device lives on its own loopback address and keeps its own state: a gbparam store (live and
saved), the lmparam view of it, its stream channels, EDIDs, serial port, display and firmware.
Per device it serves
  - UDP discovery: a probe (8 bytes) to the discovery address makes every online device answer
    from its own address with the 152-byte reply the director's UdpDeviceDiscovery parses;
  - a telnet shell on TCP 24: "login" as root, "/ #" prompt, commands echoed; gbparam, lmparam,
    cat/echo of the /sys files, node_query, e e_* events, soip2, irs, cec_send, osd_*.sh,
    save_soip_feedback.sh, reset_to_default.sh, reboot (a ';' list, "| grep" and "export" work);
  - status and serial notifications (UDP frames as BaseUdpDeviceDiscovery parses them) to the notify
    address: on source/monitor changes, and for data arriving on the serial port (the port has a
    loopback plug, so what soip2 sends comes back as serial data);
  - HTTP on port 80: /capture.jpg (encoders with a source), firmware upload and progress
    (/cgi-bin/astfwup.cgi, /fw_size_total.js, /fw_size_remain.js, /update_fw_info.txt,
    /update_fw_result.txt; kept in memory until the next reboot; the new version is read from
    the file name, e.g. IPE5000_1_0_1.bin) and the idle image upload (/cgi-bin/idle_image.cgi, decoders).

Usage: device.py [--discovery IP:PORT] [--notify IP:PORT] [--boot-time SECONDS] DEVICE...
  DEVICE is encoder@IP or decoder@IP, optionally followed by /MAC and /MODEL.
  --discovery defaults to the first device's IP and port 3333, --notify to 127.0.0.1:10000.
Bench lines on stdin, "<ip> <action>": source on [WxHxF] | source off | monitor on|off |
  network on|off | serial-in <text> | upload-fail <message> (the next firmware upload fails
  with "Error!<message>!"), each answered "<ip> bench <action> done". Every command a
  device runs is printed as "<ip> $ <command>"; "ready" is printed once all devices are up.
"""
import email
import json
import re
import shlex
import socket
import socketserver
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
DEVICES = []
ARGS = {"discovery": None, "notify": ("127.0.0.1", 10000), "boot": 2.0}
PROMPT = "/ # "


def log(text):
    with LOCK:
        print(text, flush=True)


def make_edid(name):
    """A 128-byte EDID of a 1920x1080 at 60 Hz monitor called name."""
    e = bytearray(128)
    e[0:8] = b"\x00\xff\xff\xff\xff\xff\xff\x00"
    e[8:12] = b"\x04\x43\x01\x00"
    e[18:20] = b"\x01\x03"
    e[21:23] = b"\x3c\x22"
    e[54:72] = bytes.fromhex("023A801871382D40582C450056502100001E")
    e[72:90] = b"\x00\x00\x00\xfc\x00" + (name.encode()[:12] + b"\n").ljust(13, b" ")
    for d in (90, 108):
        e[d + 3] = 0x10
    e[127] = (-sum(e[:127])) & 0xFF
    return e.hex().upper()


def make_jpeg(level):
    """An 8x8 grey baseline JPEG of the given level (one block, one-symbol Huffman tables)."""
    dc = 8 * (level - 128)
    size = abs(dc).bit_length()
    bits = "0" + (format(dc if dc >= 0 else dc + (1 << size) - 1, "0%db" % size) if size else "") + "0"
    bits += "1" * (-len(bits) % 8)
    data = bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8)).replace(b"\xff", b"\xff\x00")
    counts = b"\x01" + b"\x00" * 15
    return (b"\xff\xd8" + b"\xff\xdb\x00\x43\x00" + b"\x01" * 64
            + b"\xff\xc0\x00\x0b\x08\x00\x08\x00\x08\x01\x01\x11\x00"
            + b"\xff\xc4\x00\x14\x00" + counts + bytes([size]) + b"\xff\xc4\x00\x14\x10" + counts + b"\x00"
            + b"\xff\xda\x00\x08\x01\x01\x00\x00\x3f\x00" + data + b"\xff\xd9")


def frame(msg_id, name, tail):
    """A notification frame: length, id, name length (counting itself), name, then tail."""
    name = name.encode()
    body = struct.pack(">I", len(name) + 4) + name + tail
    return struct.pack(">II", 28 + len(body) - 4, msg_id) + b"\x00" * 16 + body


class Device:
    def __init__(self, kind, ip, mac, model):
        self.encoder = kind == "encoder"
        self.ip, self.mac = ip, mac.upper()
        self.model = model or ("IPE5000" if self.encoder else "IPD5000")
        self.firmware = "v1.0.0"
        self.saved = self.defaults()
        self.gb = dict(self.saved)
        self.boot_gb = dict(self.saved)
        self.online = self.rebooting = False
        self.servers = []
        self.sysfs = {}
        self.source = "1920x1080x60" if self.encoder else None
        self.monitor = not self.encoder
        self.streaming = True
        self.stopped = set()
        self.eeprom = make_edid("Stand-in TV")
        self.osd = None
        self.display_on = True
        self.idle_image = None
        self.fw = {}
        self.fault = None
        self.frames = 0
        self.udp = None

    def defaults(self):
        gb = {"ip_mode": "static", "ipaddr": self.ip, "netmask": "255.0.0.0", "gatewayip": "127.0.0.1",
              "multicast_ip_prefix": "224", "ast_video_quality_mode": "1", "profile": "auto",
              "preview_enable": "y" if self.encoder else "n", "hdcp_always_on": "n", "hdcp_always_on_22": "n",
              "soip_feedback_mode": "y", "soip_feedback_hex": "n", "s0_baudrate": "115200-8n1",
              "soip_type2_token_timeout": "1", "a_io_select": "auto", "a_analog_out_vol": "90",
              "v_output_timing_convert": "10000000", "v_src_unavailable_timeout": "-1",
              "v_turn_off_screen_on_pwr_save": "n", "vw_rotate": "0", "vw_stretch_type": "2",
              "multicast_on": "y"}
        for k in ("vw_max_row", "vw_max_column", "vw_row", "vw_column", "vw_moninfo_ha", "vw_moninfo_ht",
                  "vw_moninfo_va", "vw_moninfo_vt"):
            gb[k] = "0"
        for k in ("no_video", "no_i2s", "no_usb", "no_soip", "no_ir"):
            gb[k] = "n"
        if not self.encoder:
            for c in "vaurs":
                gb["ch_select_" + c] = ""
        return gb

    # ---- state views -------------------------------------------------------------------------
    def hostname(self):
        return "%s-%s" % (self.model, self.mac)

    def state(self):
        if self.encoder:
            return "s_srv_on" if self.streaming else "s_idle"
        linked = [c for c in "vaurs" if self.gb.get("ch_select_" + c) and c not in self.stopped]
        return "s_srv_on" if linked else "s_idle"

    def lmparam(self):
        g = self.gb
        wall = sum(int(g.get(k) or 0) for k in ("vw_max_row", "vw_max_column", "vw_row", "vw_column")) > 0
        lm = {"STATE": self.state(), "FIRMWARE": self.firmware, "MY_MAC": self.mac, "MY_IP": self.ip,
              "ETHADDR": ":".join(self.mac[i:i + 2] for i in range(0, 12, 2)), "HOSTNAME": self.hostname(),
              "IS_HOST": "y" if self.encoder else "n", "IP_MODE": self.boot_gb["ip_mode"],
              "MY_NETMASK": self.boot_gb["netmask"], "MY_GATEWAYIP": self.boot_gb["gatewayip"],
              "EN_VIDEO_WALL": "y" if wall else "n", "CRC": "%08X" % zlib.crc32(self.firmware.encode())}
        for key, gkey in (("V_OUTPUT_TIMING_CONVERT", "v_output_timing_convert"), ("V_QUALITY_MODE", "ast_video_quality_mode"),
                          ("VW_VAR_ROTATE", "vw_rotate"), ("S0_BAUDRATE", "s0_baudrate"),
                          ("SOIP_FEEDBACK_MODE", "soip_feedback_mode"), ("SOIP_FEEDBACK_HEX", "soip_feedback_hex"),
                          ("PROFILE", "profile"), ("VW_VAR_STRETCH_TYPE", "vw_stretch_type"),
                          ("V_SRC_UNAVAILABLE_TIMEOUT", "v_src_unavailable_timeout"),
                          ("V_TURN_OFF_SCREEN_ON_PWR_SAVE", "v_turn_off_screen_on_pwr_save")):
            lm[key] = g[gkey]
        for part in ("max_row", "max_column", "row", "column", "moninfo_ha", "moninfo_ht", "moninfo_va", "moninfo_vt"):
            lm["VW_VAR_" + part.upper()] = g["vw_" + part]
        for k in ("no_video", "no_i2s", "no_usb", "no_soip", "no_ir"):
            lm[k.upper()] = g[k]
        for c in "vaurs":
            lm["CH_SELECT_" + c.upper()] = g.get("ch_select_" + c, "")
        return lm

    def incoming_timing(self):
        """The resolution of the video this device handles: its source, or the joined encoder's."""
        if self.encoder:
            return self.source
        enc = find(mac=self.gb.get("ch_select_v"))
        return enc.source if enc and enc.encoder and enc.online and enc.streaming and "v" not in self.stopped else None

    def read_file(self, path):
        timing = self.incoming_timing()
        files = {
            "/sys/devices/platform/videoip/timing_info": ("Capture Windows: [%s]X[%s] [%s] Hz\nScan Mode: Progressive\nHDCP: [%s]"
                                                         % (tuple(timing.split("x")) + ("ON" if self.gb["hdcp_always_on"] == "y" else "OFF",))
                                                         if timing else "Capture Windows: Not Available\nScan Mode: Not Available\nHDCP: [OFF]"),
            "/sys/devices/platform/display/screen_off": self.sysfs.get("screen_off", "disable"),
            "/sys/devices/platform/videoip/edid_cache": " ".join(self.eeprom[i:i + 2] for i in range(0, len(self.eeprom), 2)),
            "/sys/devices/platform/videoip/eeprom_content": " ".join(self.eeprom[i:i + 2] for i in range(0, len(self.eeprom), 2)),
            "/sys/devices/platform/1500_i2s/io_select": self.sysfs.get("io_select", self.gb["a_io_select"]),
            "/sys/devices/platform/1500_i2s/analog_out_vol": self.sysfs.get("analog_out_vol", self.gb["a_analog_out_vol"]),
            "/sys/devices/platform/videoip/output_timing_convert": self.sysfs.get("output_timing_convert", self.gb["v_output_timing_convert"]),
            "/sys/devices/platform/videoip/QualityMode": self.sysfs.get("QualityMode", self.gb["ast_video_quality_mode"]),
            "/sys/devices/platform/videoip/frame_rate_control": "frame rate control=%s" % self.sysfs.get("frame_rate_control", "0"),
            "/sys/devices/platform/videoip/State": self.state(),
        }
        if not self.encoder:
            edid = make_edid("TV " + self.ip) if self.monitor else ""
            files["/sys/devices/platform/display/monitor_edid"] = "\n".join(
                " ".join(edid[i:i + 2] for i in range(j, min(j + 32, len(edid)), 2)) for j in range(0, len(edid), 32))
        return files.get(path)

    def write_file(self, path, value):
        name = path.rsplit("/", 1)[-1]
        if path == "/sys/devices/platform/videoip/eeprom_content":
            hexed = re.sub(r"[^0-9A-Fa-f]", "", value).upper()
            if not hexed.startswith("00FFFFFFFFFFFF00") or len(hexed) % 256:
                return "sh: write error: Invalid argument"
            self.eeprom = hexed
        elif self.read_file(path) is None:
            return "sh: can't create %s: nonexistent directory" % path
        else:
            self.sysfs[name] = value
        return ""

    # ---- the shell ---------------------------------------------------------------------------
    def run_line(self, line, env):
        out = []
        for statement in split_outside_quotes(line, ";"):
            stages = split_outside_quotes(statement, "|")
            try:
                text = self.run_command(shlex.split(stages[0]), env)
                for stage in stages[1:]:
                    words = shlex.split(stage)
                    if words[:1] == ["grep"] and len(words) > 1:
                        text = "\n".join(l for l in text.split("\n") if words[-1] in l)
                    else:
                        text = "-sh: %s: not found" % (words[0] if words else "")
            except ValueError as e:
                text = "-sh: syntax error: %s" % e
            if text:
                out.append(text)
        return "\n".join(out)

    def run_command(self, words, env):
        if not words:
            return ""
        cmd, args = words[0], words[1:]
        if cmd == "export":
            for a in args:
                if "=" in a:
                    k, v = a.split("=", 1)
                    env[k] = v
            return ""
        if cmd == "echo":
            if ">" in args:
                i = args.index(">")
                return self.write_file(args[i + 1] if i + 1 < len(args) else "", " ".join(args[:i]))
            return " ".join(args)
        if cmd == "cat":
            content = self.read_file(args[0] if args else "")
            return content if content is not None else "cat: can't open '%s': No such file or directory" % (args[0] if args else "")
        if cmd == "stty":
            return ""
        if cmd == "gbparam":
            return self.gbparam(args)
        if cmd == "lmparam":
            lm = self.lmparam()
            if args[:1] == ["g"] and len(args) > 1:
                return lm.get(args[1], "not defined")
            return "\n".join("%s=%s" % kv for kv in sorted(lm.items()))
        if cmd == "node_query":
            return self.node_query(args)
        if cmd == "e":
            return self.event(args[0] if args else "")
        if cmd == "soip2":
            return self.soip2(args)
        if cmd == "irs":
            words = "".join(args)
            if not args or not re.fullmatch(r"([0-9A-Fa-f]{4})+", words) or not words.startswith("0000"):
                return "ERR: invalid IR code"
            self.gb["last_ir"] = " ".join(args)
            return ""
        if cmd == "cec_send":
            if not args or not re.fullmatch(r"[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2})*", args[0]):
                return "ERR: invalid CEC frame"
            if not (self.source if self.encoder else self.monitor):
                return "ERR: no CEC device connected"
            return ""
        if cmd == "osd_on.sh":
            self.osd = env.get("OSD_STR", "")
            return ""
        if cmd == "osd_off.sh":
            self.osd = None
            return ""
        if cmd == "osd_position.sh":
            return ""
        if cmd == "save_soip_feedback.sh":
            if len(args) < 2 or not re.fullmatch(r"\d+-\d[noe]\d", args[0]):
                return "ERR: usage save_soip_feedback.sh <baud>-<bits><parity><stop> y|n"
            self.gb["s0_baudrate"], self.gb["soip_feedback_hex"] = args[0], args[1]
            return ""
        if cmd == "reset_to_default.sh":
            self.saved = self.defaults()
            self.gb = dict(self.saved)
            self.eeprom = make_edid("Stand-in TV")
            threading.Thread(target=self.reboot, daemon=True).start()
            return ""
        if cmd == "reboot":
            threading.Thread(target=self.reboot, daemon=True).start()
            return ""
        return "-sh: %s: not found" % cmd

    def gbparam(self, args):
        op = args[0] if args else ""
        if op in ("g", "r") and len(args) > 1:
            return self.gb.get(args[1], "not defined")
        if op in ("s", "w") and len(args) > 1:
            self.gb[args[1]] = " ".join(args[2:])
            return ""
        if op == "save":
            self.saved = dict(self.gb)
            return ""
        if op in ("dump", "dd"):
            return "\n".join("%s=%s" % kv for kv in sorted(self.gb.items()))
        return "usage: gbparam g|r|s|w|save|dump"

    def node_query(self, args):
        match, keys = [], []
        for i, a in enumerate(args):
            if a == "--match_key" and i + 1 < len(args):
                match.append(args[i + 1].split("=", 1))
            if a == "--get_key" and i + 1 < len(args):
                keys.append(args[i + 1])
        nodes = []
        for d in list(DEVICES):
            lm = d.lmparam() if d.online else None
            if lm and all(lm.get(k) == v for k, v in match):
                nodes.append({k: lm.get(k, "") for k in keys})
        return json.dumps({"nodes": nodes})

    def event(self, name):
        m = re.fullmatch(r"e_reconnect(?:::(\w+)::(\w+))?", name)
        if m:
            if self.encoder or not m.group(1):
                if self.encoder:
                    self.streaming = True
                self.stopped.clear()
                return ""
            chans = "vaurs" if m.group(2) == "z" else m.group(2)
            for c in chans:
                self.gb["ch_select_" + c] = "" if m.group(1) == "NULL" else m.group(1)
                self.stopped.discard(c)
            return ""
        m = re.fullmatch(r"e_stop_link(?:::(\w+))?", name)
        if m:
            if self.encoder:
                self.streaming = False
            else:
                self.stopped.update("vaurs" if not m.group(1) or m.group(1) == "z" else m.group(1))
            return ""
        m = re.fullmatch(r"e_vw_(enable|moninfo)_(\d+)_(\d+)_(\d+)_(\d+)", name)
        if m:
            keys = ("max_row", "max_column", "row", "column") if m.group(1) == "enable" else ("moninfo_ha", "moninfo_ht", "moninfo_va", "moninfo_vt")
            for k, v in zip(keys, m.groups()[1:]):
                self.gb["vw_" + k] = v
            return ""
        m = re.fullmatch(r"e_vw_(rotate|stretch_type)_(\d+)", name)
        if m:
            self.gb["vw_" + m.group(1)] = m.group(2)
            return ""
        if name in ("e_cec_one_touch_play", "e_cec_system_standby"):
            self.display_on = name == "e_cec_one_touch_play"
            return ""
        return "error! unknown event %s" % name

    def soip2(self, args):
        opts = dict(zip(args[0::2], args[1::2]))
        if opts.get("-d") != "/dev/ttyS0" or "-s" not in opts:
            return "ERR: usage soip2 -d /dev/ttyS0 -b <params> -s <data>"
        if self.gb["no_soip"] == "y":
            return "ERR: serial port disabled"
        data = re.sub(r"\\x([0-9A-Fa-f]{2})", lambda m: chr(int(m.group(1), 16)), opts["-s"])
        if opts.get("-b", self.gb["s0_baudrate"]).split("-")[0] == self.gb["s0_baudrate"].split("-")[0]:
            threading.Timer(0.05, self.serial_in, args=(data,)).start()  # the loopback plug
        return ""

    # ---- notifications -----------------------------------------------------------------------
    def send(self, packet):
        if self.online and self.udp:
            try:
                self.udp.sendto(packet, ARGS["notify"])
            except OSError as e:
                log("%s notify failed: %s" % (self.ip, e))

    def serial_in(self, text):
        data = text.encode("latin-1", "replace")
        for i in range(0, len(data), 160):
            chunk = data[i:i + 160]
            self.send(frame(0x2001, self.hostname(), b"\x00" + struct.pack(">I", len(chunk) + 4) + chunk))

    def notify_status(self):
        present = self.source is not None if self.encoder else self.monitor
        self.send(frame(0x1002 if self.encoder else 0x1003, self.hostname(), b"\x01" if present else b"\x00"))

    def discovery_reply(self):
        def field(text, size):
            return text.encode()[:size].ljust(size, b"\x00")
        return (b"\x00" + (b"\x01" if self.encoder else b"\x02") + b"\x00" * 6 + field(self.state(), 32)
                + field(self.hostname(), 64) + field(self.model, 32) + field(self.firmware, 16))

    # ---- life cycle ---------------------------------------------------------------------------
    def boot(self, power_cycle=True):
        with LOCK:
            if power_cycle:
                self.gb = dict(self.saved)
                self.boot_gb = dict(self.gb)
                new_ip = self.gb.get("ipaddr", self.ip)
                if self.gb.get("ip_mode") == "static" and new_ip != self.ip and new_ip.startswith("127."):
                    log("%s moves to %s" % (self.ip, new_ip))
                    self.ip = new_ip
                self.stopped.clear()
                self.streaming = True
                self.sysfs = {}
                self.fw = {}
            try:
                self.udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
                self.udp.bind((self.ip, 0))
                shell = socketserver.ThreadingTCPServer((self.ip, 24), ShellHandler, bind_and_activate=False)
                http = HttpServer((self.ip, 80), HttpHandler, bind_and_activate=False)
                for server in (shell, http):
                    server.allow_reuse_address = server.daemon_threads = True
                    server.device = self
                    server.server_bind()
                    server.server_activate()
                    self.servers.append(server)
                    threading.Thread(target=server.serve_forever, daemon=True).start()
            except OSError as e:
                log("%s (%s) has no shell or web server: %s" % (self.ip, self.mac, e))
            self.online = True

    def shutdown(self):
        with LOCK:
            self.online = False
            servers, self.servers = self.servers, []
        for server in servers:
            server.shutdown()
            server.server_close()
            for conn in list(getattr(server, "connections", [])):
                conn.close()
        if self.udp:
            self.udp.close()
            self.udp = None

    def reboot(self):
        with LOCK:
            if self.rebooting:
                return
            self.rebooting = True
        time.sleep(0.2)
        log("%s rebooting" % self.ip)
        self.shutdown()
        time.sleep(ARGS["boot"])
        self.boot()
        self.rebooting = False
        log("%s up" % self.ip)


def split_outside_quotes(text, sep):
    parts, cur, quote, esc = [], "", None, False
    for ch in text:
        if esc:
            cur, esc = cur + ch, False
        elif ch == "\\":
            cur, esc = cur + ch, True
        elif quote:
            cur += ch
            quote = None if ch == quote else quote
        elif ch in "\"'":
            cur, quote = cur + ch, ch
        elif ch == sep:
            parts.append(cur)
            cur = ""
        else:
            cur += ch
    return [p for p in parts + [cur] if p.strip()] or [""]


def find(ip=None, mac=None):
    for d in DEVICES:
        if (ip and d.ip == ip) or (mac and d.mac == mac.upper()):
            return d
    return None


class ShellHandler(socketserver.BaseRequestHandler):
    def handle(self):
        dev, sock = self.server.device, self.request
        if not hasattr(self.server, "connections"):
            self.server.connections = set()
        self.server.connections.add(sock)
        env, logged_in, buf = {}, False, b""

        def write(text):
            sock.sendall(text.replace("\n", "\r\n").encode("latin-1", "replace"))
        try:
            write("\n%s login: " % dev.hostname())
            while True:
                data = sock.recv(4096)
                if not data:
                    return
                buf += re.sub(rb"\xff[\xfb-\xfe].|\xff[\xf0-\xfa]", b"", data)
                while b"\n" in buf:
                    raw, buf = buf.split(b"\n", 1)
                    line = raw.decode("latin-1").strip("\r")
                    if not logged_in:
                        logged_in = line.strip() == "root"
                        write(line + "\n" + (PROMPT if logged_in else "Login incorrect\n%s login: " % dev.hostname()))
                        continue
                    log("%s $ %s" % (dev.ip, line))
                    with LOCK:
                        result = dev.run_line(line, env)
                    write(line + "\n" + (result + "\n" if result else "") + PROMPT)
        except OSError:
            pass
        finally:
            self.server.connections.discard(sock)
            sock.close()


class HttpServer(ThreadingHTTPServer):
    def server_bind(self):  # no name lookup of the loopback address
        socketserver.TCPServer.server_bind(self)
        self.server_name, self.server_port = self.server_address[:2]


class HttpHandler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        log("%s http %s" % (self.server.device.ip, fmt % args))

    def reply(self, code, body, ctype="text/plain"):
        body = body if isinstance(body, bytes) else body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        dev, path = self.server.device, self.path.split("?")[0]
        fw = dev.fw
        if path == "/capture.jpg":
            if not dev.encoder or dev.source is None:
                return self.reply(404, "no signal")
            dev.frames += 1
            return self.reply(200, make_jpeg((dev.frames * 37) % 256), "image/jpeg")
        pages = {"/fw_size_total.js": "FWSizeTotal=%d;" % fw["total"], "/fw_size_remain.js": "FWSizeRemain=%d;" % fw["remain"],
                 "/update_fw_info.txt": fw["info"], "/update_fw_result.txt": fw["result"]} if fw else {}
        if path in pages:
            return self.reply(200, pages[path])
        self.reply(404, "not found")

    def do_POST(self):
        dev, path = self.server.device, self.path.split("?")[0]
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        msg = email.message_from_bytes(b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
        parts = {p.get_param("name", header="content-disposition"): p for p in (msg.get_payload() if msg.is_multipart() else [])}
        if path == "/cgi-bin/idle_image.cgi" and not dev.encoder and "file" in parts:
            dev.idle_image = parts["file"].get_payload(decode=True)
            log("%s idle image %d bytes" % (dev.ip, len(dev.idle_image)))
            return self.reply(200, "OK")
        if path == "/cgi-bin/astfwup.cgi" and "fwfile" in parts:
            data, name = parts["fwfile"].get_payload(decode=True), parts["fwfile"].get_filename() or ""
            version, fault, dev.fault = re.search(r"(\d+)[._](\d+)[._](\d+)\.\w+$", name), dev.fault, None
            if dev.model not in name or not version or not data or fault:
                dev.fw = {"total": 0, "remain": 0, "info": "Error!%s!" % (fault or "Firmware does not fit " + dev.model), "result": ""}
                return self.reply(200, dev.fw["info"])
            dev.fw = {"total": len(data), "remain": len(data), "info": "Updating firmware %s" % name, "result": ""}
            threading.Thread(target=self.flash, args=(dev, "v%s.%s.%s" % version.groups()), daemon=True).start()
            return self.reply(200, "OK")
        self.reply(404, "not found")

    @staticmethod
    def flash(dev, version):
        steps = 10
        for i in range(steps):
            time.sleep(ARGS["boot"] / steps)
            dev.fw["remain"] = dev.fw["total"] * (steps - 1 - i) // steps
        dev.firmware = version
        dev.fw.update(info="Firmware updated to %s" % version, result="DONE. Rebooting...")
        dev.reboot()


def discovery_socket():
    host, port = ARGS["discovery"]
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    if socket.inet_aton(host)[0] in range(224, 240):
        sock.bind(("", port))
        sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(host) + socket.inet_aton("127.0.0.1"))
    else:
        sock.bind((host, port))
    return sock


def discovery_loop(sock):
    while True:
        data, sender = sock.recvfrom(1024)
        for dev in list(DEVICES):
            if dev.online and dev.udp:
                dev.udp.sendto(dev.discovery_reply(), sender)


def bench_loop():
    for line in sys.stdin:
        words = line.split(None, 2)
        dev = find(ip=words[0]) if words else None
        if not dev or len(words) < 2:
            log("bench: unknown line %r" % line.strip())
            continue
        action, rest = words[1], (words[2].strip() if len(words) > 2 else "")
        if action == "source":
            dev.source = (rest.split()[1] if len(rest.split()) > 1 else "1920x1080x60") if rest.startswith("on") else None
            dev.notify_status()
        elif action == "monitor":
            dev.monitor = rest == "on"
            dev.notify_status()
        elif action == "serial-in":
            dev.serial_in(rest)
        elif action == "upload-fail":
            dev.fault = rest
        elif action == "network":
            dev.boot(False) if rest == "on" else dev.shutdown()
        log("%s bench %s %s done" % (dev.ip, action, rest))


def main(argv):
    specs, i = [], 0
    while i < len(argv):
        a = argv[i]
        if a in ("--discovery", "--notify") and i + 1 < len(argv):
            host, port = argv[i + 1].rsplit(":", 1)
            ARGS[a[2:]] = (host, int(port))
            i += 2
            continue
        if a == "--boot-time" and i + 1 < len(argv):
            ARGS["boot"] = float(argv[i + 1])
            i += 2
            continue
        kind, _, rest = a.partition("@")
        parts = rest.split("/")
        if kind not in ("encoder", "decoder") or not parts[0]:
            sys.exit(__doc__)
        octets = [int(o) for o in parts[0].split(".")]
        mac = parts[1] if len(parts) > 1 and parts[1] else "341B22%02X%02X%02X" % tuple(octets[1:])
        specs.append(Device(kind, parts[0], mac, parts[2] if len(parts) > 2 else None))
        i += 1
    if not specs:
        sys.exit(__doc__)
    DEVICES.extend(specs)
    ARGS["discovery"] = ARGS["discovery"] or (specs[0].ip, 3333)
    for dev in DEVICES:
        dev.boot()
    threading.Thread(target=discovery_loop, args=(discovery_socket(),), daemon=True).start()
    log("ready")
    bench_loop()
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main(sys.argv[1:])
