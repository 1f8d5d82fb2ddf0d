#!/usr/bin/env python3
"""Replacement for the app's backend server, which can't be had.

One small HTTP + WebSocket server (Python 3 standard library only) that the app's weather, stream,
Pro (check-sku) and custom-icon jobs talk to. It answers from the JSON files in its data folder
(default: backend-data/ next to this file), re-read on every request:

  weather.json  places (name, lat, long, utcOffsetHours, hours[24] by local hour, days[] by local
                day number modulo their count) and the summary texts per language
  posts.json    the stream's posts (the app's Post format) and the starting vote counts per post
  pro.json      the Pro SKUs and the lowest app version check-sku accepts

Endpoints:
  GET  /api/weather?lat=&long=&lang=   forecast of the nearest stored place (Bearer token needed)
  POST /api/check-sku                  CheckSkuRequest {sku, appVersion}: 200 for a known Pro SKU
  POST /api/custom-icons               appends each upload as one line to STATE/custom-icons.jsonl
  POST /api/login                      the sign-in (licence) service: always refused with 403
  GET  /api  (Upgrade: websocket)      the stream protocol: get_post_ids, get_post, get_votes, vote

Usage: python3 stubs/backend.py --port 8765 [--data DIR] [--state DIR]
"""

import argparse
import base64
import hashlib
import json
import math
import os
import struct
import sys
import tempfile
import threading
import time
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "backend-data")
STATE_DIR = None

lock = threading.Lock()
counted_votes = {}  # post id -> {option id -> votes counted since the start}


def load(name):
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return json.load(f)


# ---------------------------------------------------------------------------------------------
# Weather: the answer has the keys WeatherData reads (currently, hourly, daily) and no others.

def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def hour_point(place, t):
    """The stored conditions at the full hour t (seconds), shifted by that local day's entry."""
    local = t + place["utcOffsetHours"] * 3600
    hour = place["hours"][(local // 3600) % 24]
    day = place["days"][(local // 86400) % len(place["days"])]
    icon = hour["icon"]
    if day["precipProbability"] >= 0.5:
        icon = day["icon"]  # a wet day rains (snows) all day long
    return {
        "time": t,
        "icon": icon,
        "temperature": round(hour["temperature"] + day["temperatureShift"], 1),
        "precipProbability": round(max(hour["precipProbability"], day["precipProbability"]), 2),
    }


def forecast(place, texts, now):
    """The forecast from now on; texts: the summary of each icon name in the asked language."""
    hour_start = int(now) // 3600 * 3600
    hourly = [hour_point(place, hour_start + i * 3600) for i in range(49)]

    # currently: blended between the two hours around now, the icon of the nearer one
    a, b = hourly[0], hourly[1]
    p = (now - hour_start) / 3600.0
    currently = {
        "time": int(now),
        "icon": a["icon"] if p < 0.5 else b["icon"],
        "temperature": round(a["temperature"] + (b["temperature"] - a["temperature"]) * p, 1),
        "precipProbability": round(a["precipProbability"] + (b["precipProbability"] - a["precipProbability"]) * p, 2),
    }

    offset = place["utcOffsetHours"] * 3600
    today = (int(now) + offset) // 86400
    temps = [h["temperature"] for h in place["hours"]]
    daily = []
    for d in range(8):
        day = place["days"][(today + d) % len(place["days"])]
        daily.append({
            "time": (today + d) * 86400 - offset,  # local midnight
            "summary": texts.get(day["icon"], day["icon"]),
            "icon": day["icon"],
            "precipProbability": day["precipProbability"],
            "temperatureHigh": round(max(temps) + day["temperatureShift"], 1),
            "temperatureLow": round(min(temps) + day["temperatureShift"], 1),
        })

    hourly_icon = Counter(h["icon"] for h in hourly[:24]).most_common(1)[0][0]
    daily_icon = Counter(d["icon"] for d in daily).most_common(1)[0][0]
    return {
        "currently": currently,
        "hourly": {"summary": texts.get(hourly_icon, hourly_icon), "icon": hourly_icon, "data": hourly[:48]},
        "daily": {"summary": texts.get(daily_icon, daily_icon), "icon": daily_icon, "data": daily},
    }


# ---------------------------------------------------------------------------------------------
# Stream: requests and responses are the app's WebSocketRequest/WebSocketResponse subclasses,
# polymorphic JSON with the class discriminator "type" (their @SerialName).

POST_KEYS = ("id", "title", "type", "proOnly", "timestamp", "imgUrl", "content", "voteOptions")
# the fields each response class requires besides type and status, as sent with a 400
BAD_REQUEST_FIELDS = {"get_post_ids": {"data": None}, "get_post": {"data": None},
                      "get_votes": {"id": 0, "voteData": {}}, "vote": {}}


def vote_counts(data, post):
    seeded = data.get("votes", {}).get(str(post["id"]), {})
    counted = counted_votes.get(post["id"], {})
    return {str(o["id"]): int(seeded.get(str(o["id"]), 0)) + counted.get(o["id"], 0)
            for o in post.get("voteOptions") or []}


def stream_answer(request):
    """One request (a dict) -> one response (a dict), or None when the type is unknown."""
    data = load("posts.json")
    posts = {p["id"]: p for p in data["posts"]}
    kind = request.get("type")
    try:
        if kind == "get_post_ids":
            int(request["lastSync"])
            # all current posts, newest first (the app replaces its id list with this one)
            ids = [p["id"] for p in sorted(posts.values(), key=lambda p: p["timestamp"], reverse=True)]
            return {"type": kind, "status": 200, "data": ids}
        if kind == "get_post":
            post = posts.get(int(request["id"]))
            if not post:
                return {"type": kind, "status": 404, "data": None}
            return {"type": kind, "status": 200, "data": {k: post[k] for k in POST_KEYS if k in post}}
        if kind == "get_votes":
            post_id = int(request["id"])
            post = posts.get(post_id)
            if not post or post["type"] != "vote":
                return {"type": kind, "status": 404, "id": post_id, "voteData": {}}
            with lock:
                return {"type": kind, "status": 200, "id": post_id, "voteData": vote_counts(data, post)}
        if kind == "vote":
            post = posts.get(int(request["postId"]))
            option = int(request["optionId"])
            if not post or option not in [o["id"] for o in post.get("voteOptions") or []]:
                return {"type": kind, "status": 400}
            with lock:
                per_post = counted_votes.setdefault(post["id"], {})
                per_post[option] = per_post.get(option, 0) + 1
            return {"type": kind, "status": 200}
    except (KeyError, TypeError, ValueError):
        return {"type": kind, "status": 400, **BAD_REQUEST_FIELDS[kind]}
    return None


# ---------------------------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, code, body=None, headers=()):
        payload = b"" if body is None else json.dumps(body).encode("utf-8")
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        if body is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        try:
            return json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            return None

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api" and self.headers.get("Upgrade", "").lower() == "websocket":
            return self.websocket()
        if url.path == "/api/weather":
            return self.weather(parse_qs(url.query))
        self.answer(404, {"err": "not found"})

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_json()
        if path == "/api/check-sku":
            return self.check_sku(body)
        if path == "/api/custom-icons":
            return self.custom_icons(body)
        if path == "/api/login":
            # LoginRequest -> LoginResponse: the sign-in is a licence service; this one refuses all
            return self.answer(403, {"signInToken": None, "err": "sign-in refused"})
        self.answer(404, {"err": "not found"})

    def weather(self, query):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            return self.answer(401, {"err": "bearer token required"}, [("WWW-Authenticate", "Bearer")])
        try:
            lat, lon = float(query["lat"][0]), float(query["long"][0])
        except (KeyError, ValueError):
            return self.answer(400, {"err": "lat and long required"})
        weather = load("weather.json")
        texts = weather["summaries"].get(query.get("lang", ["en"])[0], weather["summaries"]["en"])
        place = min(weather["places"], key=lambda p: distance_km(lat, lon, p["lat"], p["long"]))
        self.answer(200, forecast(place, texts, time.time()), [("X-Place", place["name"])])

    def check_sku(self, body):
        pro = load("pro.json")
        try:
            sku, version = body["sku"], int(body["appVersion"])
        except (KeyError, TypeError, ValueError):
            return self.answer(400, {"err": "bad request"})
        if sku not in pro["proSkus"]:
            return self.answer(400, {"err": "unknown sku"})
        if version < pro["minAppVersion"]:
            return self.answer(400, {"err": "app version too old"})
        self.answer(200, {"sku": sku})

    def custom_icons(self, body):
        if body is None:
            return self.answer(400, {"err": "json body required"})
        with lock, open(os.path.join(STATE_DIR, "custom-icons.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps(body, separators=(",", ":")) + "\n")
        self.answer(200, {})

    # --- WebSocket (RFC 6455): handshake, then text frames; client frames are masked ----------

    def websocket(self):
        key = self.headers.get("Sec-WebSocket-Key")
        if not key or self.headers.get("Sec-WebSocket-Version") != "13":
            return self.answer(400, {"err": "bad websocket handshake"})
        accept = base64.b64encode(hashlib.sha1((key + WS_GUID).encode()).digest()).decode()
        self.send_response(101, "Switching Protocols")
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        message = b""
        while True:
            frame = self.read_frame()
            if frame is None:
                return
            fin, opcode, payload = frame
            if opcode == 0x8:  # close: echo the code back and end
                return self.send_frame(0x8, payload[:2])
            if opcode == 0x9:  # ping
                self.send_frame(0xA, payload)
                continue
            if opcode == 0xA:  # pong
                continue
            if opcode == 0x2:  # binary: not part of this protocol
                return self.send_frame(0x8, struct.pack("!H", 1003))
            message += payload  # text (0x1) or its continuation (0x0)
            if not fin:
                continue
            text, message = message, b""
            try:
                request = json.loads(text.decode("utf-8"))
            except (UnicodeDecodeError, ValueError):
                return self.send_frame(0x8, struct.pack("!H", 1007))
            response = stream_answer(request) if isinstance(request, dict) else None
            if response is None:  # unknown request type
                return self.send_frame(0x8, struct.pack("!H", 1008))
            self.send_frame(0x1, json.dumps(response).encode("utf-8"))

    def read_exact(self, n):
        data = self.rfile.read(n)
        return data if len(data) == n else None

    def read_frame(self):
        head = self.read_exact(2)
        if head is None:
            return None
        fin, opcode = head[0] & 0x80, head[0] & 0x0F
        masked, length = head[1] & 0x80, head[1] & 0x7F
        if length == 126:
            length = struct.unpack("!H", self.read_exact(2) or b"\0\0")[0]
        elif length == 127:
            length = struct.unpack("!Q", self.read_exact(8) or b"\0" * 8)[0]
        if not masked:  # clients must mask (RFC 6455 5.1)
            self.send_frame(0x8, struct.pack("!H", 1002))
            return None
        mask = self.read_exact(4)
        payload = self.read_exact(length) if length else b""
        if mask is None or payload is None:
            return None
        return bool(fin), opcode, bytes(b ^ mask[i % 4] for i, b in enumerate(payload))

    def send_frame(self, opcode, payload):
        n = len(payload)
        if n < 126:
            head = struct.pack("!BB", 0x80 | opcode, n)
        elif n < 65536:
            head = struct.pack("!BBH", 0x80 | opcode, 126, n)
        else:
            head = struct.pack("!BBQ", 0x80 | opcode, 127, n)
        self.wfile.write(head + payload)
        self.wfile.flush()


def main():
    global DATA_DIR, STATE_DIR
    parser = argparse.ArgumentParser(description="Replacement for the app's backend server.")
    parser.add_argument("--port", type=int, default=0, help="port on 127.0.0.1 (0: any free port)")
    parser.add_argument("--data", default=DATA_DIR, help="folder of weather.json, posts.json, pro.json")
    parser.add_argument("--state", default=None, help="folder for the stored uploads (default: a temp dir)")
    args = parser.parse_args()
    DATA_DIR = args.data
    STATE_DIR = args.state or tempfile.mkdtemp(prefix="backend-state-")
    os.makedirs(STATE_DIR, exist_ok=True)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("backend state in " + STATE_DIR, file=sys.stderr, flush=True)
    print("backend listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
