"""Stand-in for Supabase Realtime's vault change feed (used by stubs/server.py). Real Supabase
pushes postgres_changes over a websocket; the app only needs to hear "your vault rows changed",
so this serves the same news as a plain-HTTP long poll:

  GET /realtime/v1/vault-changes?since=CURSOR&timeout=SECONDS   (apikey + the user's bearer token)
      -> {"cursor": "..."}

The cursor is a digest of the token's user's rows in the vault tables (supabase.py's tables).
Without `since`, or when `since` differs from the current cursor, the answer comes at once;
otherwise the request waits until the rows change or `timeout` (default 15, at most 25) seconds
pass, then answers with the cursor as it stands. A changed cursor means "pull now".
"""

import hashlib
import json
import threading
import time

# The tables a vault pull reads (VaultSyncEngine's pullAndMerge).
VAULT_TABLES = ["vault_passwords", "vault_cards", "vault_addresses", "vault_passkeys", "otp_accounts"]


def add_arguments(parser):
    pass


def register(router, stub, http_error):
    backend = stub.backend
    # Waiting on a condition of the server's one lock releases it, so other requests (the pushes
    # this poll waits for) run meanwhile.
    changed = threading.Condition(stub.lock)

    def cursor_of(user_id):
        rows = [[t, r] for t in VAULT_TABLES for r in backend.tables[t] if r["user_id"] == user_id]
        return hashlib.sha256(json.dumps(rows, sort_keys=True).encode("utf-8")).hexdigest()[:32]

    def vault_changes(request):
        backend.check_apikey(request)
        user, _ = backend.bearer_user(request, rest=True)
        since = request.query.get("since")
        try:
            timeout = min(max(float(request.query.get("timeout") or 15), 0), 25)
        except ValueError:
            raise http_error(400, {"message": "timeout must be a number of seconds"})
        deadline = time.monotonic() + timeout
        cursor = cursor_of(user["id"])
        while since == cursor and time.monotonic() < deadline:
            changed.wait(min(0.2, max(deadline - time.monotonic(), 0)))
            cursor = cursor_of(user["id"])
        return 200, {"cursor": cursor}

    router.add("GET", "/realtime/v1/vault-changes", vault_changes)
