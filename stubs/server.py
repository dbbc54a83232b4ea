#!/usr/bin/env python3
"""Stand-in for the Bousai app's backend server, for tests and the README's start command.

Serves what Api.kt and FirebasePushManager.kt ask for, computed from the JSON files in a data
directory, which are re-read on every request (a test may rewrite them while the server runs):

  GET  /api.php?route=events                                   all events, newest published first
  GET  /api.php?route=region&code=&prefecture=&municipality=   that area's events
  GET  /assets/municipalities.json                             the municipality list
  GET  /api.php?route=reverse&lat=&lon=                        nearest municipality (haversine)
  GET  /api.php?route=shelters&lat=&lon=&hazard=[&limit=]      nearest sites fit for the hazard
  POST /api.php?route=fcm_register                             checks and records a registration

Usage:
  python3 stubs/server.py [--port PORT] [--data DIR] [--state FILE] [--quiet]
  (PORT may also be given bare; default 8765; 0 picks a free port.)
The first stdout line is "listening 127.0.0.1:PORT". Point the app at it with the Java system
property -Dbousai.api=http://127.0.0.1:PORT.

Data files in DIR (default: data/ beside this script): municipalities.json, events.json,
shelters.json. Registrations are appended as JSON lines to FILE (default DIR/registrations.jsonl).
Answers are {"data": ...}; errors are {"error": "..."} with status 400, 404, 405 or 500.
"""
import argparse
import json
import math
import os
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HAZARDS = ("earthquake", "tsunami", "flood", "landslide", "storm_surge", "large_fire",
           "inland_flood", "volcano")
EVENT_FIELDS = ("id", "event_type", "severity", "title", "summary", "published_at", "updated_at",
                "source_name", "official_url")
QUAKE_FIELDS = ("event_id", "hypocenter", "max_intensity_code", "magnitude", "depth",
                "occurred_at", "intensities", "official_url", "revision")
MUNI_FIELDS = ("code", "prefecture_code", "prefecture_name", "name", "lat", "lon")
REGISTRATIONS = []  # every accepted fcm_register body, in arrival order
LOCK = threading.Lock()
JST = timezone(timedelta(hours=9))


class BadRequest(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def load(name):
    with open(os.path.join(CONFIG.data, name), encoding="utf-8") as f:
        value = json.load(f)
    return value["data"] if isinstance(value, dict) else value


def haversine_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0088 * math.asin(math.sqrt(min(1.0, a)))


def coords(q):
    try:
        lat, lon = float(q.get("lat", "")), float(q.get("lon", ""))
    except ValueError:
        raise BadRequest(400, "lat and lon must be numbers")
    if not (math.isfinite(lat) and math.isfinite(lon) and -90 <= lat <= 90 and -180 <= lon <= 180):
        raise BadRequest(400, "lat/lon out of range")
    return lat, lon


def published_key(row):
    try:  # times without an offset count as Japan time, like EarthquakeAlertPolicy reads them
        t = datetime.fromisoformat(str(row.get("published_at")).replace("/", "-"))
    except ValueError:
        return float("-inf")
    return (t if t.tzinfo else t.replace(tzinfo=JST)).timestamp()


def event_row(e):
    row = {k: e.get(k) for k in EVENT_FIELDS}
    row["severity"] = int(row["severity"] or 1)
    row["areas"] = list(e.get("areas", []))
    q = e.get("earthquake")
    if row["event_type"] == "earthquake" and isinstance(q, dict):
        quake = {k: q.get(k) for k in QUAKE_FIELDS}
        items = q.get("intensities") or []
        if isinstance(items, list):  # the app reads intensities as a JSON-array string
            quake["intensities"] = json.dumps(items, ensure_ascii=False)
            if quake["max_intensity_code"] is None and items:
                quake["max_intensity_code"] = max(int(i["intensity_code"]) for i in items)
        quake["event_id"] = quake["event_id"] or row["id"]
        quake["official_url"] = quake["official_url"] or row["official_url"]
        quake["revision"] = str(quake["revision"] if quake["revision"] is not None else 1)
        row["earthquake"] = quake
    return row


def all_events():
    return sorted((event_row(e) for e in load("events.json")), key=published_key, reverse=True)


def route_events(q):
    return all_events()


def route_region(q):
    code = q.get("code", "").strip()
    if not code:
        pref, name = q.get("prefecture", "").strip(), q.get("municipality", "").strip()
        if not (pref and name):
            raise BadRequest(400, "code, or prefecture and municipality, required")
        found = [m for m in load("municipalities.json")
                 if m["prefecture_name"] == pref and m["name"] == name]
        if not found:
            return []
        code = str(found[0]["code"])
    # An area entry is a municipality code, or a two-digit prefecture code covering all of it.
    return [e for e in all_events() if code in e["areas"] or code[:2] in e["areas"]]


def route_municipalities(q):
    return [{k: m.get(k) for k in MUNI_FIELDS} for m in load("municipalities.json")]


def route_reverse(q):
    lat, lon = coords(q)
    munis = load("municipalities.json")
    if not munis:
        raise BadRequest(404, "no municipalities")
    m = min(munis, key=lambda m: haversine_km(lat, lon, float(m["lat"]), float(m["lon"])))
    return {k: m.get(k) for k in ("code", "prefecture_code", "prefecture_name", "name")}


def route_shelters(q):
    lat, lon = coords(q)
    hazard = q.get("hazard", "")
    if hazard not in HAZARDS:
        raise BadRequest(400, "hazard must be one of " + ", ".join(HAZARDS))
    try:
        limit = int(q.get("limit", "10"))
    except ValueError:
        raise BadRequest(400, "limit must be an integer")
    if not 1 <= limit <= 50:
        raise BadRequest(400, "limit must be 1-50")
    out = []
    for s in load("shelters.json"):
        if hazard in s.get("hazards", []):
            slat, slon = float(s["lat"]), float(s["lon"])
            out.append({"name": s["name"], "address": s.get("address", ""),
                        "prefecture": s.get("prefecture", ""),
                        "municipality": s.get("municipality", ""),
                        "distance_km": round(haversine_km(lat, lon, slat, slon), 2),
                        "hazard_type": hazard,
                        "maps_url": "https://www.google.com/maps/dir/?api=1&destination=%s,%s"
                                    % (s["lat"], s["lon"])})
    out.sort(key=lambda r: r["distance_km"])
    return out[:limit]


def route_fcm_register(body):
    try:
        reg = json.loads(body.decode("utf-8"))
    except (UnicodeDecodeError, ValueError):
        raise BadRequest(400, "body must be JSON")
    if not isinstance(reg, dict):
        raise BadRequest(400, "body must be a JSON object")
    for key in ("installation_id", "token"):
        if not isinstance(reg.get(key), str) or not reg[key].strip():
            raise BadRequest(400, key + " must be a non-empty string")
    if reg.get("platform") != "android":
        raise BadRequest(400, 'platform must be "android"')
    code = reg.get("min_intensity_code")
    if type(code) is not int or not 1 <= code <= 9:
        raise BadRequest(400, "min_intensity_code must be an integer 1-9")
    for key in ("enabled", "tsunami_enabled"):
        if key in reg and not isinstance(reg[key], bool):
            raise BadRequest(400, key + " must be a boolean")
    with LOCK:
        REGISTRATIONS.append(reg)
        os.makedirs(os.path.dirname(os.path.abspath(CONFIG.state)), exist_ok=True)
        with open(CONFIG.state, "a", encoding="utf-8") as f:
            f.write(json.dumps(reg, ensure_ascii=False) + "\n")
    return {"registered": True}


GET_ROUTES = {"events": route_events, "region": route_region, "reverse": route_reverse,
              "shelters": route_shelters}


class Handler(BaseHTTPRequestHandler):
    server_version = "BousaiStub/1"

    def answer(self, status, obj, extra=()):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        route = q.get("route", "")
        try:
            if url.path.endswith("/assets/municipalities.json"):
                handler, allowed = route_municipalities, "GET"
            elif url.path.endswith("/api.php") and route in GET_ROUTES:
                handler, allowed = GET_ROUTES[route], "GET"
            elif url.path.endswith("/api.php") and route == "fcm_register":
                handler, allowed = route_fcm_register, "POST"
            else:
                raise BadRequest(404, "not found: %s %s" % (method, self.path))
            if method != allowed:
                return self.answer(405, {"error": method + " not allowed"}, [("Allow", allowed)])
            if method == "POST":
                size = int(self.headers.get("Content-Length") or 0)
                if not 0 <= size <= 65536:
                    raise BadRequest(400, "bad body size")
                self.answer(200, {"data": handler(self.rfile.read(size))})
            else:
                self.answer(200, {"data": handler(q)})
        except BadRequest as e:
            self.answer(e.status, {"error": str(e)})
        except (OSError, ValueError, KeyError, TypeError) as e:
            self.answer(500, {"error": "data error: %s: %s" % (type(e).__name__, e)})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, fmt, *args):
        if not CONFIG.quiet:
            super().log_message(fmt, *args)


def parse_args(argv):
    p = argparse.ArgumentParser(description="Stand-in for the Bousai backend server.")
    p.add_argument("port_arg", nargs="?", type=int, help="port (same as --port)")
    p.add_argument("--port", type=int, default=None, help="port; 0 picks a free one (default 8765)")
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    p.add_argument("--state", default=None, help="registrations file (default DATA/registrations.jsonl)")
    p.add_argument("--quiet", action="store_true", help="no request log on stderr")
    a = p.parse_args(argv)
    a.port = a.port if a.port is not None else (a.port_arg if a.port_arg is not None else 8765)
    a.state = a.state or os.path.join(a.data, "registrations.jsonl")
    return a


CONFIG = parse_args([])

if __name__ == "__main__":
    CONFIG = parse_args(sys.argv[1:])
    httpd = ThreadingHTTPServer(("127.0.0.1", CONFIG.port), Handler)
    httpd.daemon_threads = True
    print("listening 127.0.0.1:%d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
