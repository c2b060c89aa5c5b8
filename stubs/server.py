#!/usr/bin/env python3
"""Privacy Pro stand-in server: one small local HTTP server that stands in for the outside
servers the app talks to, for the tests and the start command. Python 3 standard library only.

It does the real work on the app's requests (it keeps users, tokens and rows in memory and
answers from them); nothing is canned. Each outside server is a module listed in MODULES below,
with a register(router, stub) function: the Supabase backend (supabase.py: /auth/v1, /rest/v1,
/functions/v1, its vault change feed in realtime.py: /realtime/v1, and the threat definitions it
publishes in threat_definitions.py), Google Safe Browsing (safebrowsing.py: /v4/threatMatches:find),
and the app's smaller services (app_services.py: the feedback inbox, push tokens and the update
manifest /version.json).

    python3 stubs/server.py [--host 127.0.0.1] [--port 54321]

prints "listening on http://HOST:PORT" once it accepts requests. E-mails the backend "sends"
(sign-up and password-reset codes) are printed to this log and kept for GET /__stub/mail.

Stub-only endpoints (no real service has them):
    GET  /__stub/health                 {"ok": true}: tells a test the server is up
    POST /__stub/reset                  forgets every user, token, row, device, grant and mail
    GET  /__stub/mail?email=ADDRESS     {"messages": [...]} mails sent to ADDRESS, oldest first
    plus those the modules add (see supabase.py).
"""

import argparse
import json
import re
import sys
import threading
import time
import traceback
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# Run from a source tree: leave no __pycache__ beside the stand-ins.
sys.dont_write_bytecode = True

import app_services  # noqa: E402
import realtime  # noqa: E402
import safebrowsing  # noqa: E402
import stripe  # noqa: E402
import supabase  # noqa: E402
import threat_definitions  # noqa: E402

# Each module registers its routes; add a stand-in by adding its module here.
MODULES = [supabase, realtime, safebrowsing, threat_definitions, app_services, stripe]


class HttpError(Exception):
    """Raised by a handler to answer with an error status and a JSON body."""

    def __init__(self, status, body):
        super().__init__(str(body))
        self.status = status
        self.body = body


class Request:
    """One parsed request: method, path, query (first value per name), headers, raw body."""

    def __init__(self, method, path, query, headers, raw):
        self.method = method
        self.path = path
        self.query = query
        self.headers = headers
        self.raw = raw

    def header(self, name, default=None):
        return self.headers.get(name, default)

    def json(self, default=None):
        if not self.raw:
            return default
        try:
            return json.loads(self.raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise HttpError(400, {"message": "Request body is not valid JSON"})


class Router:
    """Routes by method and a regular expression over the path; named groups become arguments."""

    def __init__(self):
        self.routes = []

    def add(self, method, pattern, handler):
        self.routes.append((method, re.compile("^" + pattern + "$"), handler))

    def dispatch(self, request):
        path_known = False
        for method, rx, handler in self.routes:
            match = rx.match(request.path)
            if not match:
                continue
            path_known = True
            if method != request.method:
                continue
            return handler(request, **match.groupdict())
        if path_known:
            raise HttpError(405, {"message": "Method not allowed"})
        raise HttpError(404, {"message": "Not found: " + request.path})


class Stub:
    """Shared services of the stand-ins: the lock over all state, the log, the mailbox, reset."""

    def __init__(self, args):
        self.args = args
        # One lock for all state: requests are few, and it keeps every handler simple.
        self.lock = threading.RLock()
        self.mail = []
        self.resetters = [self.mail.clear]

    def log(self, text):
        print("[stub] " + text, flush=True)

    def send_mail(self, to, kind, subject, body, code=None):
        message = {"to": to, "kind": kind, "subject": subject, "body": body, "code": code,
                   "sent_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
        self.mail.append(message)
        self.log("mail to %s: %s: %s" % (to, subject, body))

    def on_reset(self, fn):
        self.resetters.append(fn)

    def reset(self):
        for fn in self.resetters:
            fn()
        self.log("state reset")


def register_stub_routes(router, stub):
    def health(request):
        return 200, {"ok": True}

    def reset(request):
        stub.reset()
        return 200, {"ok": True}

    def mail(request):
        email = (request.query.get("email") or "").strip().lower()
        messages = [m for m in stub.mail if not email or m["to"] == email]
        return 200, {"messages": messages}

    router.add("GET", "/__stub/health", health)
    router.add("POST", "/__stub/reset", reset)
    router.add("GET", "/__stub/mail", mail)


def make_handler(router, stub):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def handle_any(self):
            parsed = urllib.parse.urlsplit(self.path)
            query = {k: v[0] for k, v in urllib.parse.parse_qs(parsed.query, keep_blank_values=True).items()}
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length > 0 else b""
            request = Request(self.command, parsed.path, query, self.headers, raw)
            headers = {}
            try:
                with stub.lock:
                    result = router.dispatch(request)
                status, body = result[0], result[1]
                if len(result) > 2:
                    headers = result[2]
            except HttpError as e:
                status, body = e.status, e.body
            except Exception:
                traceback.print_exc()
                status, body = 500, {"message": "Stand-in server error"}
            # A handler answers JSON, or bytes with their own Content-Type (a page).
            data = body if isinstance(body, bytes) else b"" if body is None else json.dumps(body).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", headers.pop("Content-Type", "application/json"))
            self.send_header("Content-Length", str(len(data)))
            for name, value in headers.items():
                self.send_header(name, value)
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any

        def log_message(self, fmt, *args):
            if stub.args.verbose:
                stub.log("%s %s" % (self.address_string(), fmt % args))

    return Handler


def main(argv=None):
    parser = argparse.ArgumentParser(description="Privacy Pro stand-in server")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=54321)
    parser.add_argument("--verbose", action="store_true", help="log every request")
    for module in MODULES:
        module.add_arguments(parser)
    args = parser.parse_args(argv)

    stub = Stub(args)
    router = Router()
    register_stub_routes(router, stub)
    for module in MODULES:
        module.register(router, stub, HttpError)

    server = ThreadingHTTPServer((args.host, args.port), make_handler(router, stub))
    server.daemon_threads = True
    stub.log("listening on http://%s:%d" % (args.host, server.server_port))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
