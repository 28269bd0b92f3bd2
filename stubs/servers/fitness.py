"""Stand-in for api.fitness-backend.example, the GymRealm fitness backend that GymRealmAPIGateway calls.

Answers every URL of the gateway from data/fitness/gyms.json (one entry per gym namespace: the gym with its
logo, cover and gallery images beside it in data/fitness/<namespace>/, its gyms and their areas, visit types,
instructors, services, users with passwords, memberships, check-ins and classes). Days and minutes in the data
count from now. ValidateUser checks the password, JoinEvent and LeaveEvent change a class's attendees,
BookSchedule checks a booking (its area must be one of the booked gym's) and stores it (GET /Bookings lists them),
GetPeopleOnline counts the check-ins going on now.
"""
import copy
import datetime
import json
import os

import serve

DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "fitness")
IMAGE_URL = "http://api.fitness-backend.example/Images/%s/%s"
FORMAT = "%Y-%m-%dT%H:%M:%S"

with open(os.path.join(DIR, "gyms.json"), encoding="utf-8") as f:
    ORIGINAL = json.load(f)
data = {}
bookings = []


def reset():
    global data
    data = copy.deepcopy(ORIGINAL)
    del bookings[:]


reset()


def text(value):
    return 200, "text/plain; charset=utf-8", str(value).encode("utf-8")


def param(req, name):
    """A value of the posted JSON or of the query, whatever the case of its name (the gateway mixes them)."""
    body = req.json() if req.method == "POST" else None
    for source in (body or {}, req.query):
        for key, value in source.items():
            if key.lower() == name.lower():
                return value
    return None


def parse(value):
    try:
        return datetime.datetime.strptime(str(value).split(".")[0], FORMAT)
    except ValueError:
        return None


def today():
    return datetime.datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)


def user(gym, email):
    return next((u for u in gym["Users"] if u["Email"].lower() == str(email).lower()), None)


def find(items, key, value):
    return next((i for i in items if str(i[key]) == str(value)), None)


def class_start(c):
    hour, minute = c["Time"].split(":")
    return today() + datetime.timedelta(days=c["Day"], hours=int(hour), minutes=int(minute))


def check_in_start(c):
    return datetime.datetime.now().replace(second=0, microsecond=0) + datetime.timedelta(minutes=c["Start"])


def get_gym(req, ns, gym):
    answer = {
        "Name": gym["Name"], "Descriptions": gym["Description"], "Loaction": gym["Location"],
        "WorkingTime": gym.get("WorkingTime"), "Lat": gym["Lat"], "Lon": gym["Lon"],
        "Namespace": ns, "GlobalGymID": gym["GlobalGymID"],
        "Logo": IMAGE_URL % (ns, gym["Logo"]), "Cover": IMAGE_URL % (ns, gym["Cover"]),
        "Gallery": [IMAGE_URL % (ns, name) if name else "" for name in gym["Gallery"]]}
    # a gallery entry without a picture has an empty URL; a gym without working time gets no such field
    return serve.reply_json({k: v for k, v in answer.items() if v is not None})


def get_gyms(req, ns, gym):
    return serve.reply_json([{"GymID": g["GymID"], "GymName": g["GymName"]} for g in gym["Gyms"]])


def get_areas(req, ns, gym):
    department = find(gym["Gyms"], "GymID", param(req, "GymID"))
    if department is None:
        return 404, "text/plain", b"unknown gym"
    return serve.reply_json([{"AreaID": a["AreaID"], "Name": a["Name"]} for a in department["Areas"]])


def get_visits(req, ns, gym):
    return serve.reply_json([{k: v[k] for k in ("VisitDefinitionID", "VisitName", "Duration")} for v in gym["VisitTypes"]])


def get_instructors(req, ns, gym):
    return serve.reply_json([{"Id": i["Id"], "Name": i["Name"]} for i in gym["Instructors"]])


def get_services(req, ns, gym):
    return serve.reply_json([{"ServiceName": s["ServiceName"], "Price": s["Price"], "OriginalVisitsCount": s["Visits"],
                              "Days": s["Days"]} for s in gym["Services"]])


def validate_user(req, ns, gym):
    u = user(gym, param(req, "Name"))
    return serve.reply_json(u is not None and u["Password"] == param(req, "password"))


def client_services(req, ns, gym):
    result = []
    for m in gym["Memberships"]:
        if m["Email"].lower() == str(param(req, "email")).lower():
            s = find(gym["Services"], "ServiceID", m["ServiceID"])
            end = today() + datetime.timedelta(days=m["StartDay"] + s["Days"])
            result.append({"ServiceName": s["ServiceName"], "OriginalVisitsCount": s["Visits"], "Price": s["Price"],
                           "DateEnd": end.strftime(FORMAT)})
    return serve.reply_json(result)


def client_visits(req, ns, gym):
    now = datetime.datetime.now()
    visits = [c for c in gym["CheckIns"]
              if c["Email"].lower() == str(param(req, "email")).lower() and check_in_start(c) <= now]
    visits.sort(key=check_in_start, reverse=True)
    return serve.reply_json([{"Data": check_in_start(c).strftime(FORMAT),
                              "VisitName": find(gym["VisitTypes"], "VisitDefinitionID", c["VisitID"])["VisitName"]}
                             for c in visits])


def people_online(req, ns, gym):
    now = datetime.datetime.now()
    return text(sum(1 for c in gym["CheckIns"]
                    if check_in_start(c) <= now < check_in_start(c) + datetime.timedelta(minutes=c["Minutes"])))


def schedule(req, ns, gym):
    date_from, date_to = parse(param(req, "DateStart")), parse(param(req, "DateEnd"))
    if date_from is None or date_to is None:
        return 400, "text/plain", b"DateStart and DateEnd expected"
    email = str(param(req, "Email")).lower()
    area = str(param(req, "AreaID") if param(req, "AreaID") is not None else -1)
    result = []
    for c in sorted(gym["Classes"], key=class_start):
        start = class_start(c)
        if not date_from <= start < date_to or (c.get("Private") and not param(req, "Private")):
            continue
        if area != "-1" and c["AreaID"] != area:
            continue
        item = {"ID": c["ID"], "Title": c["Title"], "Color": c["Color"], "Date": start.strftime(FORMAT),
                "DateEnd": (start + datetime.timedelta(minutes=c["Minutes"])).strftime(FORMAT),
                "MinClients": c["MinClients"], "MaxClients": c["MaxClients"], "PeopleAttending": len(c["Attendees"])}
        if "Desc" in c:
            item["Desc"] = c["Desc"]
        if req.path.endswith("ByClient"):
            item["Attending"] = email in c["Attendees"]
        result.append(item)
    return serve.reply_json(result)


def join_event(req, ns, gym):
    c = find(gym["Classes"], "ID", param(req, "Id"))
    email = str(param(req, "Email")).lower()
    ok = c is not None and user(gym, email) is not None and email not in c["Attendees"] \
        and len(c["Attendees"]) < c["MaxClients"]
    if ok:
        c["Attendees"].append(email)
    return serve.reply_json(ok)


def leave_event(req, ns, gym):
    c = find(gym["Classes"], "ID", param(req, "Id"))
    email = str(param(req, "Email")).lower()
    ok = c is not None and email in c["Attendees"]
    if ok:
        c["Attendees"].remove(email)
    return serve.reply_json(ok)


def book_schedule(req, ns, gym):
    b = req.json() or {}
    date = parse(b.get("Date"))
    duration = str(b.get("Duration") or "")
    department = find(gym["Gyms"], "GymID", b.get("GymID"))
    ok = (user(gym, b.get("Email")) is not None and date is not None and date > datetime.datetime.now()
          and duration.isdigit() and int(duration) > 0
          and find(gym["VisitTypes"], "VisitDefinitionID", b.get("VisitID")) is not None
          and department is not None and find(department["Areas"], "AreaID", b.get("AreaID")) is not None
          and (not b.get("InstructorID") or find(gym["Instructors"], "Id", b.get("InstructorID")) is not None))
    if ok:
        bookings.append(dict(b, namespace=ns))
    return serve.reply_json(ok)


ROUTES = {
    "/Api/Private/GetGym": get_gym,
    "/Api/Public/GetGyms": get_gyms,
    "/Api/Public/GetAreas": get_areas,
    "/Api/Public/GetVisits": get_visits,
    "/Api/Public/GetInstructors": get_instructors,
    "/Api/Public/GetServices": get_services,
    "/Api/Private/ValidateUser": validate_user,
    "/Api/Private/GetClientServices": client_services,
    "/Api/Private/GetClientVisitsByEmail": client_visits,
    "/Api/Public/GetPeopleOnline": people_online,
    "/Api/Public/GetSchedulesByClient": schedule,
    "/Api/Public/GetSchedule": schedule,
    "/Api/Private/JoinEvent": join_event,
    "/Api/Private/LeaveEvent": leave_event,
    "/Api/Private/BookSchedule": book_schedule,
}


def handle(req):
    if req.method == "GET" and req.path == "/Bookings":
        return serve.reply_json(bookings)
    parts = req.path.split("/")
    if len(parts) == 4 and parts[1] == "Images":
        gym = data.get(parts[2])
        if gym is None or parts[3] not in [gym["Logo"], gym["Cover"]] + gym["Gallery"]:
            return 404, "text/plain", b"no such image"
        with open(os.path.join(DIR, parts[2], parts[3]), "rb") as f:
            return 200, "image/png", f.read()
    route = ROUTES.get(req.path)
    if route is None:
        return 404, "text/plain", b"no such page"
    ns = param(req, "namespace")
    if ns not in data:
        return 404, "text/plain", b"unknown namespace"
    return route(req, ns, data[ns])
