#!/usr/bin/env python3
"""Stand-in for the calendar's home server: a small working replacement, not the real program.

It serves exactly the endpoints the app's ServerApi calls, in the JSON shapes the app decodes. Events
live in memory (each change bumps the revision); leagues, teams, games, places and their weather come
from data.json, photos are the JPEG files in photos/. Every call needs "Authorization: Bearer <token>".

    python3 stubs/server.py [--host 127.0.0.1] [--port 8787] [--token TOKEN] [--data stubs/data.json]

--port 0 takes any free port. It prints one line with its address and token when it is ready.
"""
import argparse
import datetime as dt
import json
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

HERE = Path(__file__).resolve().parent

# Figures in data.json are metric; imperial ones are converted from them.
LABELS = {
    "metric": {"temp": "°C", "speed": "km/h", "precip": "mm", "distance": "km", "pressure": "hPa"},
    "imperial": {"temp": "°F", "speed": "mph", "precip": "in", "distance": "mi", "pressure": "inHg"},
}
IMPERIAL = {
    "temp": lambda c: c * 9 / 5 + 32,
    "speed": lambda kmh: kmh / 1.609344,
    "precip": lambda mm: mm / 25.4,
    "distance": lambda km: km / 1.609344,
    "pressure": lambda hpa: hpa * 0.0295299830714,
}
KIND = {
    "temp": "temp", "feels_like": "temp", "dew_point": "temp", "high": "temp", "low": "temp",
    "wind_speed": "speed", "wind_gusts": "speed", "wind_max": "speed",
    "precip": "precip", "precip_sum": "precip", "visibility": "distance", "pressure": "pressure",
}


def convert(values, units):
    """Copies a dict of metric figures, converting each known figure for imperial units."""
    if units == "metric":
        return dict(values)
    return {k: round(IMPERIAL[KIND[k]](v), 2) if k in KIND and v is not None else v for k, v in values.items()}


def jpeg_size(data):
    """Width and height from a JPEG's start-of-frame segment, or (0, 0)."""
    i = 2
    while i + 9 < len(data) and data[i] == 0xFF:
        marker, length = data[i + 1], int.from_bytes(data[i + 2:i + 4], "big")
        if marker in (0xC0, 0xC1, 0xC2):
            return int.from_bytes(data[i + 7:i + 9], "big"), int.from_bytes(data[i + 5:i + 7], "big")
        i += 2 + length
    return 0, 0


class Home:
    """The server's state: events and revision in memory, the rest read from the data file."""

    def __init__(self, data, photo_dir, url):
        self.data, self.url = data, url
        self.lock = threading.Lock()
        self.revision = 1
        today = dt.datetime.now().astimezone().replace(hour=0, minute=0, second=0, microsecond=0)
        self.events = {e["id"]: self.dated(e, today) for e in data["events"]}
        self.photos = {p.stem: p.read_bytes() for p in sorted(photo_dir.glob("*.jpg"))}
        self.photo_list = []
        for pid, jpeg in self.photos.items():
            width, height = jpeg_size(jpeg)
            self.photo_list.append({"id": pid, "width": width, "height": height})

    @staticmethod
    def dated(spec, today):
        """An event of the data file, its day counted from today, in the app's event shape."""
        event = {k: v for k, v in spec.items() if k not in ("day", "days", "start", "end")}
        day = today + dt.timedelta(days=spec["day"])
        if spec.get("allDay"):
            event["start"] = day.date().isoformat()
            event["end"] = (day + dt.timedelta(days=spec.get("days", 1))).date().isoformat()
        else:
            for key in ("start", "end"):
                hour, minute = map(int, spec[key].split(":"))
                event[key] = day.replace(hour=hour, minute=minute).isoformat()
        return event

    def teams_of(self, league):
        return {t["id"]: t for t in self.data["teams"].get(league, [])}

    def scores(self, wanted):
        """Games of the (league, team id) pairs asked for, sides filled in from the team list."""
        now = dt.datetime.now().astimezone()
        games = []
        for game in self.data["games"]:
            league = game["league"]
            if not any((league, side["id"]) in wanted for side in (game["home"], game["away"])):
                continue
            teams = self.teams_of(league)
            out = {k: game[k] for k in ("id", "league", "state", "detail")}
            out["start"] = (now + dt.timedelta(hours=game["startHours"])).replace(microsecond=0).isoformat()
            for key in ("home", "away"):
                team = teams[game[key]["id"]]
                out[key] = {"id": team["id"], "abbr": team["abbr"], "name": team["name"],
                            "color": team["color"], "score": game[key].get("score")}
            games.append(out)
        return games

    def weather(self, lat, lon, units):
        """The report of the place at (lat, lon), or None when no place is there."""
        place = next((p for p in self.data["places"]
                      if abs(p["latitude"] - lat) < 0.01 and abs(p["longitude"] - lon) < 0.01), None)
        if place is None:
            return None
        now = dt.datetime.now().astimezone().replace(microsecond=0)
        today = now.replace(hour=0, minute=0, second=0)

        def at(day, hhmm):
            hour, minute = map(int, hhmm.split(":"))
            return (today + dt.timedelta(days=day)).replace(hour=hour, minute=minute)

        def is_day(moment):
            day = (moment.date() - today.date()).days
            return at(day, place["sunrise"]) <= moment < at(day, place["sunset"])

        hour0 = now.replace(minute=0, second=0)
        hourly = []
        for i, (temp, code, precip_prob) in enumerate(place["hourly"]):
            moment = hour0 + dt.timedelta(hours=i)
            hourly.append(dict(convert({"temp": temp}, units), time=moment.isoformat(), code=code,
                               is_day=is_day(moment), precip_prob=precip_prob))
        daily = [dict(convert(d, units), date=(today + dt.timedelta(days=i)).date().isoformat(),
                      sunrise=at(i, place["sunrise"]).isoformat(), sunset=at(i, place["sunset"]).isoformat())
                 for i, d in enumerate(place["daily"])]
        current = dict(convert(place["current"], units), time=now.isoformat(), is_day=is_day(now))
        return {"latitude": place["latitude"], "longitude": place["longitude"], "units": units,
                "labels": LABELS[units], "updated": now.isoformat(), "current": current,
                "hourly": hourly, "daily": daily, "air": {"us_aqi": place["aqi"]}}


def handler(home, token):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def send(self, code, body, kind="application/json"):
            data = body if isinstance(body, bytes) else json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def authorized(self):
            if self.headers.get("Authorization") == f"Bearer {token}":
                return True
            self.send(401, {"error": "bad token"})
            return False

        def do_GET(self):
            if not self.authorized():
                return
            url = urlsplit(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            path = url.path
            with home.lock:
                if path == "/api/status":
                    return self.send(200, {"setupComplete": home.data["setupComplete"],
                                           "householdName": home.data["householdName"], "serverUrl": home.url})
                if path == "/api/revision":
                    return self.send(200, {"revision": home.revision})
                if path == "/api/sync":
                    return self.send(200, {"revision": home.revision, "events": list(home.events.values()),
                                           "photos": home.photo_list})
                if path == "/api/photos":
                    return self.send(200, {"photos": home.photo_list})
                match = re.fullmatch(r"/api/photos/([^/]+)", path)
                if match:
                    photo = home.photos.get(unquote(match.group(1)))
                    return self.send(200, photo, "image/jpeg") if photo else self.send(404, {"error": "no such photo"})
                if path == "/api/sports/leagues":
                    return self.send(200, home.data["leagues"])
                if path == "/api/sports/teams":
                    league = query.get("league", "")
                    if league not in home.data["teams"]:
                        return self.send(404, {"error": "no such league"})
                    return self.send(200, list(home.teams_of(league).values()))
                if path == "/api/scores":
                    wanted = {tuple(pair.split(":", 1)) for pair in query.get("teams", "").split(",") if ":" in pair}
                    return self.send(200, home.scores(wanted))
                if path == "/api/weather/search":
                    q = query.get("q", "").strip().lower()
                    return self.send(200, [{k: p[k] for k in ("name", "region", "latitude", "longitude")}
                                           for p in home.data["places"] if q and q in p["name"].lower()])
                if path == "/api/weather":
                    units = query.get("units", "")
                    try:
                        lat, lon = float(query["lat"]), float(query["lon"])
                    except (KeyError, ValueError):
                        return self.send(400, {"error": "lat and lon are needed"})
                    if units not in LABELS:
                        return self.send(400, {"error": "units are metric or imperial"})
                    report = home.weather(lat, lon, units)
                    return self.send(200, report) if report else self.send(404, {"error": "no place there"})
            self.send(404, {"error": "not found"})

        def do_PUT(self):
            if not self.authorized():
                return
            match = re.fullmatch(r"/api/events/([^/]+)", urlsplit(self.path).path)
            if not match:
                return self.send(404, {"error": "not found"})
            try:
                event = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                if not all(isinstance(event.get(k), str) for k in ("title", "start", "end")):
                    raise ValueError
            except ValueError:
                return self.send(400, {"error": "an event needs a title, start and end"})
            with home.lock:
                event["id"] = unquote(match.group(1))
                home.events[event["id"]] = event
                home.revision += 1
                self.send(200, {"revision": home.revision})

        def do_DELETE(self):
            if not self.authorized():
                return
            match = re.fullmatch(r"/api/events/([^/]+)", urlsplit(self.path).path)
            with home.lock:
                if not match or home.events.pop(unquote(match.group(1)), None) is None:
                    return self.send(404, {"error": "no such event"})
                home.revision += 1
                self.send(200, {"revision": home.revision})

    return Handler


def main():
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--host", default="127.0.0.1")
    args.add_argument("--port", type=int, default=8787)
    args.add_argument("--token", default=None, help="pairing token (default: a new random one)")
    args.add_argument("--data", default=str(HERE / "data.json"))
    opts = args.parse_args()
    token = opts.token or secrets.token_hex(32)
    server = ThreadingHTTPServer((opts.host, opts.port), None)
    url = f"http://{opts.host}:{server.server_address[1]}"
    home = Home(json.loads(Path(opts.data).read_text()), HERE / "photos", url)
    server.RequestHandlerClass = handler(home, token)
    print(f"Home server stand-in on {url} token {token}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
