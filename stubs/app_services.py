"""Stand-in for Privacy Pro's smaller outside services (used by stubs/server.py): the Help &
feedback inbox, the push-token registry and the app-update manifest.

  POST /functions/v1/submit-feedback      {"name", "email", "category", "subject", "message"}
                                          -> {"ok": true, "id"}; needs the anon key, a session
                                          is optional (signed-out users may write too)
  POST /functions/v1/register-push-token  {"token", "platform"} -> {"ok": true}; needs a session,
                                          keeps one entry per (user, token)
  GET  /version.json                      the newest release as the app's update check reads it:
                                          {"versionCode", "versionName", "changelog", "storeUrl"}
  GET  /live-chat                         live_chat.html, a plain page standing in for the support
                                          team's live chat service (no chat)

Stub-only endpoints:
  GET  /__stub/feedback                   {"messages": [...]} feedback received, oldest first
  GET  /__stub/push-tokens                {"tokens": [...]} registered push tokens
  POST /__stub/admin/version              sets the release /version.json advertises (same fields)
"""

import itertools
import os
import time

import supabase

# The release the app itself is (BuildConfig VERSION_CODE / VERSION_NAME): no update until the
# admin endpoint advertises a newer one.
DEFAULT_VERSION = {"versionCode": 11, "versionName": "1.2.8", "changelog": "", "storeUrl": ""}


def add_arguments(parser):
    pass


def register(router, stub, http_error):
    # The session checks are the Supabase stand-in's own, so a token means the same here.
    backend = next(h.__self__ for _, _, h in router.routes
                   if isinstance(getattr(h, "__self__", None), supabase.Backend))
    state = {}
    ids = itertools.count(1)

    def reset():
        state["feedback"] = []
        state["tokens"] = []
        state["version"] = dict(DEFAULT_VERSION)

    reset()
    stub.on_reset(reset)

    def submit_feedback(request):
        backend.check_apikey(request)
        body = request.json({}) or {}
        message = str(body.get("message") or "").strip()
        if not message:
            raise http_error(400, {"error": "The message is empty"})
        user = None
        try:
            user = backend.bearer_user(request)[0]
        except http_error:
            pass  # the anon key alone: a signed-out user
        entry = {"id": next(ids), "user_id": user["id"] if user else None,
                 "received_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "message": message}
        for field in ("name", "email", "category", "subject"):
            entry[field] = str(body.get(field) or "").strip()
        state["feedback"].append(entry)
        stub.log("feedback #%d from %s: %s" % (entry["id"], entry["email"] or "anonymous", message))
        return 200, {"ok": True, "id": entry["id"]}

    def register_push_token(request):
        user = backend.function_user(request)
        body = request.json({}) or {}
        token = str(body.get("token") or "").strip()
        if not token:
            raise http_error(400, {"error": "The token is empty"})
        state["tokens"] = [t for t in state["tokens"] if not (t["user_id"] == user["id"] and t["token"] == token)]
        state["tokens"].append({"user_id": user["id"], "email": user["email"], "token": token,
                                "platform": str(body.get("platform") or ""), "registered_at": int(time.time())})
        return 200, {"ok": True}

    def version(request):
        return 200, dict(state["version"])

    def admin_version(request):
        body = request.json({}) or {}
        try:
            code = int(body.get("versionCode"))
        except (TypeError, ValueError):
            raise http_error(400, {"error": "versionCode must be a number"})
        state["version"] = {"versionCode": code, "versionName": str(body.get("versionName") or ""),
                            "changelog": str(body.get("changelog") or ""), "storeUrl": str(body.get("storeUrl") or "")}
        stub.log("version.json now advertises %d" % code)
        return 200, dict(state["version"])

    def live_chat(request):
        with open(os.path.join(os.path.dirname(__file__), "live_chat.html"), "rb") as page:
            return 200, page.read(), {"Content-Type": "text/html; charset=utf-8"}

    router.add("POST", "/functions/v1/submit-feedback", submit_feedback)
    router.add("POST", "/functions/v1/register-push-token", register_push_token)
    router.add("GET", "/version.json", version)
    router.add("GET", "/live-chat", live_chat)
    router.add("GET", "/__stub/feedback", lambda request: (200, {"messages": state["feedback"]}))
    router.add("GET", "/__stub/push-tokens", lambda request: (200, {"tokens": state["tokens"]}))
    router.add("POST", "/__stub/admin/version", admin_version)
