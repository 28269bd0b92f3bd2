"""Stand-in for api.foursquare.com (the Foursquare v2 venues API), for FoursquareAPIGateway.

GET /v2/venues/search?ll=LAT,LNG&radius=M&query=Q&limit=N: the venues of data/foursquare/venues.json
within radius metres of ll whose name or a category holds query, nearest first, each with its
location.distance. GET /v2/venues/<id>: the whole venue (contact, location, categories, tips, photo
groups, url, canonicalUrl). GET /photos/<size>/<name>.png (a photo's prefix + size + suffix): the
bytes of data/foursquare/photos/<name>.png.
"""
import json
import math
import os
import re

import serve

DATA = os.path.join(os.path.dirname(__file__), "data", "foursquare")
venues = []


def reset():
    global venues
    with open(os.path.join(DATA, "venues.json"), encoding="utf-8") as f:
        venues = json.load(f)


reset()


def error(status, kind, detail):
    return serve.reply_json({"meta": {"code": status, "errorType": kind, "errorDetail": detail}, "response": {}}, status)


def distance(lat1, lng1, lat2, lng2):
    # haversine, in metres
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return int(round(2 * 6371000 * math.asin(math.sqrt(a))))


def search(q):
    try:
        lat, lng = (float(x) for x in q["ll"].split(","))
    except (KeyError, ValueError):
        return error(400, "param_error", "Must provide parameter ll")
    radius = int(q.get("radius") or 100000)
    limit = int(q.get("limit") or 30)
    words = (q.get("query") or "").lower()
    found = []
    for v in venues:
        d = distance(lat, lng, v["location"]["lat"], v["location"]["lng"])
        names = [v["name"]] + [c["name"] for c in v["categories"]]
        if d <= radius and any(words in n.lower() for n in names):
            compact = {k: v[k] for k in ("id", "name", "contact", "categories")}
            compact["location"] = dict(v["location"], distance=d)
            found.append(compact)
    found.sort(key=lambda v: v["location"]["distance"])
    return serve.reply_json({"meta": {"code": 200}, "response": {"venues": found[:limit]}})


def handle(req):
    if req.path == "/v2/venues/search":
        return search(req.query)
    m = re.fullmatch(r"/v2/venues/([0-9a-f]+)", req.path)
    if m:
        for v in venues:
            if v["id"] == m.group(1):
                return serve.reply_json({"meta": {"code": 200}, "response": {"venue": v}})
        return error(400, "param_error", "Value %s is invalid for venue id" % m.group(1))
    m = re.fullmatch(r"/photos/(original|(?:width|height|cap)\d+|\d+x\d+)/([\w-]+\.png)", req.path)
    if m and os.path.isfile(os.path.join(DATA, "photos", m.group(2))):
        with open(os.path.join(DATA, "photos", m.group(2)), "rb") as f:
            return 200, "image/png", f.read()
    return error(404, "endpoint_error", "Endpoint not found: %s" % req.path)
