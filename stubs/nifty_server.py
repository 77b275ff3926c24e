#!/usr/bin/env python3
"""Stand-in for the Nifty server, which can't be had here: a small in-memory Nifty REST server
for one application, so that the library and its example run against something real.

    python3 stubs/nifty_server.py --port 8080 --app-id demo --api-key demo-key

Devices live under /{version}/applications/{appId}/users/{userId}/devices[/{deviceId}] and
notifications under .../notifications[/{notificationId}], for any version segment. POST on
.../notifications is the sender's side, which the library does not call. Standard library only.
"""
import argparse
import json
import re
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROUTE = re.compile(r"^/[^/]+/applications/([^/]+)/users/([^/]+)/(devices|notifications)(?:/([^/]+))?/?$")
REASONS = {400: "Bad Request", 401: "Unauthorized", 404: "Not Found"}


class Store:
    """Everything the server keeps, for one application."""

    def __init__(self, app_id, api_key):
        self.app_id = app_id
        self.api_key = api_key
        self.devices = {}  # (userId, deviceId) -> device
        self.notifications = {}  # (userId, notificationId) -> notification
        self.lock = threading.Lock()

    def user_devices(self, user_id):
        return [d for (u, _), d in self.devices.items() if u == user_id]

    def register(self, user_id, token, platform):
        same = [d for d in self.user_devices(user_id) if d["devicetoken"] == token]
        device_id = same[0]["deviceid"] if same else uuid.uuid4().hex
        device = {
            "devicetoken": token,
            "userid": user_id,
            "platform": platform,
            "applicationid": self.app_id,
            "aws_sns_arn": "arn:aws:sns:local:000000000000:endpoint/%s/%s/%s" % (platform, self.app_id, device_id),
            "deviceid": device_id,
            "updated": now(),
        }
        self.devices[(user_id, device_id)] = device
        return device

    def notify(self, user_id, payload):
        notification = {
            "notificationid": uuid.uuid4().hex,
            "userid": user_id,
            "applicationid": self.app_id,
            "created": now(),
            "payload": payload,
            "result": [d["deviceid"] for d in self.user_devices(user_id)],
            "read": False,
        }
        self.notifications[(user_id, notification["notificationid"])] = notification
        return notification


def now():
    return datetime.now(timezone.utc).isoformat()


class Handler(BaseHTTPRequestHandler):
    store = None

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")

    def handle_request(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        match = ROUTE.match(self.path.split("?")[0])
        if not match:
            return self.error(404, "Unknown path " + self.path)
        if self.headers.get("Authorization") != "api_key " + self.store.api_key:
            return self.error(401, "Missing or wrong api key")
        app_id, user_id, kind, item_id = match.groups()
        if app_id != self.store.app_id:
            return self.error(404, "Unknown application " + app_id)
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            return self.error(400, "Body is not JSON")
        with self.store.lock:
            if kind == "devices":
                self.devices(method, user_id, item_id, body)
            else:
                self.notifications(method, user_id, item_id, body)

    def devices(self, method, user_id, device_id, body):
        store = self.store
        if device_id is None and method == "POST":
            missing = [k for k in ("devicetoken", "platform") if not body.get(k)]
            if missing:
                return self.error(400, "Missing " + ", ".join(missing),
                                  validation={"source": "payload", "keys": missing})
            return self.reply(201, store.register(user_id, body["devicetoken"], body["platform"]))
        if device_id is None and method == "GET":
            return self.reply(200, store.user_devices(user_id))
        if device_id is None:
            return self.error(404, "Unknown path " + self.path)
        device = store.devices.get((user_id, device_id))
        if device is None or method == "POST":
            return self.error(404, "Unknown device " + device_id)
        if method == "DELETE":
            del store.devices[(user_id, device_id)]
        return self.reply(200, device)

    def notifications(self, method, user_id, notification_id, body):
        if notification_id is None and method == "POST":
            if "payload" not in body:
                return self.error(400, "Missing payload", validation={"source": "payload", "keys": ["payload"]})
            return self.reply(201, self.store.notify(user_id, body["payload"]))
        notification = self.store.notifications.get((user_id, notification_id))
        if notification is None or method != "GET":
            return self.error(404, "Unknown notification %s" % notification_id)
        return self.reply(200, notification)

    def error(self, status, message, **extra):
        self.reply(status, dict({"statusCode": status, "error": REASONS[status], "message": message}, **extra))

    def reply(self, status, value):
        data = json.dumps(value).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        if self.headers.get("X-Request-Id"):
            self.send_header("X-Request-Id", self.headers["X-Request-Id"])
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Nifty server.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--app-id", default="demo")
    parser.add_argument("--api-key", default="demo-key")
    args = parser.parse_args()
    Handler.store = Store(args.app_id, args.api_key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Nifty stand-in for application %s on 127.0.0.1:%d" % (args.app_id, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
