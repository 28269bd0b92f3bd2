"""Stand-in for the app's own server, www.bizcards.example (see APIGateway's class comment).

Businesses are the files data/businesses/*.json (APIGateway's business JSON). The server keeps a
modification time for each, sends it as LastRefreshed and sets HasPhoto from the images it holds:
data/images/<Id>.png for a business, data/images/<Id>/<DetailId>.png for a page. /qr/<Id> makes the
QR code of the card's URL that the app scans with Debian's qrencode. A card page opened without
fromApp (by a browser) records a scan for the client's address, which /api/scans hands out once. POST /api/business/<id> stores a new copy of a business.
"""
import datetime
import glob
import html
import json
import os
import subprocess
import time

import serve

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
DATE_FORMAT = "%Y-%m-%dT%H:%M:%S"
CARD_URL = "http://www.bizcards.example/url/b/%s"

businesses = {}  # id -> business JSON
modified = {}  # id -> datetime of the last change (UTC, whole seconds)
scans = {}  # client address -> ids of cards opened outside the app
push = {}  # (DeviceId, BusinessId) -> last push request
external = []  # reports of businesses added from other sources


def reset():
    businesses.clear()
    modified.clear()
    scans.clear()
    push.clear()
    del external[:]
    for path in sorted(glob.glob(os.path.join(DATA, "businesses", "*.json"))):
        with open(path, encoding="utf-8") as f:
            b = json.load(f)
        businesses[b["Id"]] = b
        modified[b["Id"]] = utc(os.path.getmtime(path))


def utc(seconds):
    return datetime.datetime.fromtimestamp(int(seconds), datetime.timezone.utc).replace(tzinfo=None)


def image_path(*parts):
    path = os.path.join(DATA, *parts)
    return path if os.path.isfile(path) else None


def with_photos(business_id, page):
    page = dict(page)
    page["HasPhoto"] = image_path("images", business_id, page.get("Id", "") + ".png") is not None
    page["Details"] = [with_photos(business_id, d) for d in page.get("Details", [])]
    return page


def business_json(business_id):
    b = dict(businesses[business_id])
    b["LastRefreshed"] = modified[business_id].strftime(DATE_FORMAT)
    b["HasPhoto"] = image_path("images", business_id + ".png") is not None
    b["Details"] = [with_photos(business_id, d) for d in b.get("Details", [])]
    if "CheckoutPage" in b:
        b["CheckoutPage"] = with_photos(business_id, b["CheckoutPage"])
    return b


def png(path):
    if path is None:
        return 404, "text/plain", b"no image"
    with open(path, "rb") as f:
        return 200, "image/png", f.read()


def handle(req):
    parts = [p for p in req.path.split("/") if p]
    if req.method == "GET" and len(parts) == 3 and parts[:2] == ["url", "b"]:
        if parts[2] not in businesses:
            return 404, "text/plain", b"no such card"
        if req.query.get("fromApp") == "true":
            return serve.reply_json(business_json(parts[2]))
        scans.setdefault(req.client, []).append(parts[2])
        name = html.escape(businesses[parts[2]].get("Name") or "")
        return 200, "text/html; charset=utf-8", ("<html><body><h1>%s</h1><p>Open this card in the app.</p></body></html>" % name).encode("utf-8")
    if req.method == "GET" and parts == ["api", "scans"]:
        return serve.reply_json(scans.pop(req.client, []))
    if req.method == "GET" and len(parts) == 3 and parts[:2] == ["api", "mustrefresh"]:
        if parts[2] not in businesses:
            return 404, "text/plain", b"no such card"
        try:
            since = datetime.datetime.strptime(req.query.get("since", ""), DATE_FORMAT)
        except ValueError:
            return 400, "text/plain", b"bad since"
        return 200, "text/plain", b"true" if modified[parts[2]] > since else b"false"
    if req.method == "GET" and parts == ["api", "search"]:
        q = req.query.get("q", "").strip().lower()
        return serve.reply_json([business_json(i) for i in businesses if q and q in (businesses[i].get("Name") or "").lower()])
    if req.method == "POST" and parts == ["api", "businesses"]:
        ids = req.json()
        if not isinstance(ids, list):
            return 400, "text/plain", b"expected a JSON array of ids"
        return serve.reply_json([business_json(i) for i in ids if i in businesses])
    if req.method == "POST" and len(parts) == 3 and parts[:2] == ["api", "business"]:
        b = req.json()
        if not isinstance(b, dict):
            return 400, "text/plain", b"expected a business"
        b["Id"] = parts[2]
        now = utc(time.time())
        old = modified.get(parts[2])
        # the dates have whole seconds: a change within the second of the last one still counts
        modified[parts[2]] = max(now, old + datetime.timedelta(seconds=1)) if old else now
        businesses[parts[2]] = b
        return 200, "text/plain", b""
    if parts == ["api", "push"]:
        if req.method == "GET":
            return serve.reply_json(list(push.values()))
        p = req.json() or {}
        if not p.get("BusinessId") or p.get("Action") not in ("Subscribe", "Unsubscribe"):
            return 400, "text/plain", b"expected BusinessId and Action"
        push[(p.get("DeviceId"), p["BusinessId"])] = p
        return 200, "text/plain", b""
    if parts == ["api", "external"]:
        if req.method == "GET":
            return serve.reply_json(external)
        e = req.json() or {}
        if not e.get("ExternalId") or not e.get("Name"):
            return 400, "text/plain", b"expected ExternalId and Name"
        external.append(e)
        return 200, "text/plain", b""
    if req.method == "GET" and parts[:1] == ["photos"] and len(parts) in (2, 3):
        return png(image_path("images", *parts[1:-1], parts[-1] + ".png"))
    if req.method == "GET" and len(parts) == 2 and parts[0] == "qr":
        if parts[1] not in businesses:
            return 404, "text/plain", b"no such card"
        qr = subprocess.run(["qrencode", "-o", "-", "-t", "PNG", "-s", "4", CARD_URL % parts[1]], capture_output=True, check=True)
        return 200, "image/png", qr.stdout
    return 404, "text/plain", b"not found"


reset()
