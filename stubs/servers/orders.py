"""Stand-in for the orders endpoint (orders.example, https): POST /api/Order/PlaceOrder takes the
Order JSON of the app (Order.get_json), checks it against the businesses that the app server stand-in
(bizcards.py, in the same process) holds now (a known business and page of that type, its mandatory
fields not blank, each item a product of that business with a count of at least 1, a checkout with at
least one item), stores it and answers 200 with an empty body; an order that fails a check gets 400
and the reason. GET /api/Order/Stored answers the stored orders as a JSON list, oldest first. reset()
forgets them.
"""
import bizcards
import serve

stored = []


def reset():
    stored.clear()


def pages_of(business):
    """Every page of a business by Id: the page tree and the checkout page."""
    result = {}
    todo = list(business.get("Details") or []) + ([business["CheckoutPage"]] if business.get("CheckoutPage") else [])
    while todo:
        page = todo.pop()
        result[page.get("Id")] = page
        todo.extend(page.get("Details") or [])
    return result


def check(order):
    """The reason the order is not valid, or None."""
    if not isinstance(order, dict):
        return "not a JSON object"
    business = bizcards.businesses.get(order.get("BusinessId"))
    if business is None:
        return "unknown business"
    pages = pages_of(business)
    page = pages.get(order.get("DetailId"))
    if page is None or page.get("Type", "Page") != order.get("Type"):
        return "unknown page"
    fields = order.get("FormFieldsInfoList")
    items = order.get("OrderItems")
    if not isinstance(fields, list) or not isinstance(items, list):
        return "FormFieldsInfoList and OrderItems must be lists"
    values = {f.get("Key"): f.get("Value") for f in fields if isinstance(f, dict)}
    for field in page.get("CustomFields") or []:
        if field.get("IsMandatory") and not str(values.get(field.get("Name")) or "").strip():
            return "mandatory field missing: %s" % field.get("Name")
    for item in items:
        product = pages.get(item.get("DetailId")) if isinstance(item, dict) else None
        if product is None or product.get("Type") != "Product":
            return "order item is not a product of the business"
        if not isinstance(item.get("Count"), int) or item["Count"] < 1:
            return "order item count must be at least 1"
    if page.get("Type") == "Checkout" and not items:
        return "a checkout needs at least one item"
    return None


def handle(req):
    if req.method == "GET" and req.path == "/api/Order/Stored":
        return serve.reply_json(stored)
    if req.method == "POST" and req.path == "/api/Order/PlaceOrder":
        try:
            order = req.json()
        except ValueError:
            order = None
        reason = check(order)
        if reason:
            return 400, "text/plain", reason.encode("utf-8")
        stored.append(order)
        return 200, "text/plain", b""
    return 404, "text/plain", b"not found"
