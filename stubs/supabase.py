"""Stand-in for Privacy Pro's Supabase backend (used by stubs/server.py, for the tests and the
start command). It implements, in memory, the part of Supabase the app calls:

  /auth/v1       GoTrue: sign-up with an e-mailed 6-digit code, verify (signup/email/recovery),
                 resend, recover, password / refresh-token / id-token grants, GET and PUT /user,
                 TOTP factors (enroll, challenge, verify; RFC 6238). Passwords are stored as
                 salted PBKDF2 hashes; access tokens are HS256 JWTs (sub, email, exp, aal,
                 session_id, role) and refresh tokens rotate on every use.
  /rest/v1       PostgREST for the app's tables: rows scoped to the bearer token's user (as
                 row-level security would), select/order/limit/offset/eq filters, upsert with
                 on_conflict and Prefer: resolution=merge-duplicates.
  /functions/v1  register-device (a limit of 2 devices per account: status "limit_reached"),
                 account-devices, remove-device, premium-status (off unless granted below),
                 privacy-ai-chat (a reply composed from the message it is sent).

Every /auth, /rest and /functions request needs the app's anon key as `apikey`.

Stub-only admin endpoints:
  POST /__stub/admin/premium  {"email", "is_premium": true, "plan_tier": "monthly"|"yearly"|"lifetime"}
                              grants (or with is_premium false, revokes) server premium
  POST /__stub/oauth/token    {"provider": "google"|"facebook", "email", "name"?} -> {"id_token",
                              "access_token"}: what the provider's own sign-in would hand the app,
                              accepted by grant_type=id_token
"""

import base64
import hashlib
import hmac
import json
import secrets
import struct
import time
import uuid

ACCESS_TOKEN_TTL = 3600
CODE_TTL = 3600
CHALLENGE_TTL = 300
MIN_PASSWORD_LENGTH = 6
BASE_DEVICE_LIMIT = 2
PASSWORD_HASH_ITERATIONS = 60_000

ITEM = ["user_id", "local_id", "created_at_ms", "updated_at_ms", "version", "deleted"]
# table -> (unique key columns, all columns); the columns are the snake_case of the app's row classes.
TABLES = {
    "vault_sync_meta": (["user_id"], ["user_id", "kdf_salt", "kdf_iter", "key_check",
                                      "pin_wrap_salt", "pin_wrap_iter", "pin_wrapped_key"]),
    "vault_passwords": (["user_id", "local_id"], ITEM + ["folder_id", "title_enc", "username_enc",
                                                         "password_enc", "website_enc"]),
    "vault_cards": (["user_id", "local_id"], ITEM + ["folder_id", "label_enc", "holder_name_enc", "last4",
                                                     "expiry_enc", "brand", "bin_prefix", "number_enc",
                                                     "cvv_enc"]),
    "vault_addresses": (["user_id", "local_id"], ITEM + ["folder_id", "label_enc", "recipient_enc",
                                                         "street1_enc", "street2_enc", "city_enc",
                                                         "state_enc", "postal_enc", "country_enc"]),
    "vault_passkeys": (["user_id", "local_id"], ITEM + ["folder_id", "rp_id_enc", "rp_name_enc",
                                                        "user_name_enc", "user_display_name_enc",
                                                        "user_handle_enc", "credential_id_enc",
                                                        "public_key_enc", "cose_algo", "aaguid_enc",
                                                        "discoverable", "note_enc"]),
    "otp_accounts": (["user_id", "local_id"], ITEM + ["issuer_enc", "label_enc", "secret_enc", "digits",
                                                      "period_seconds"]),
    "privacy_ai_conversations": (["user_id", "local_id"], ITEM + ["title", "model"]),
    "privacy_ai_messages": (["user_id", "local_id"], ["user_id", "local_id", "conversation_id", "role",
                                                      "content", "model", "created_at_ms", "version",
                                                      "deleted"]),
}


def add_arguments(parser):
    parser.add_argument("--anon-key", default="privacypro-local-anon-key",
                        help="the key the app sends as apikey (BuildConfig.SUPABASE_ANON_KEY)")
    parser.add_argument("--jwt-secret", default=None,
                        help="HS256 secret for access tokens (default: random per start)")


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def b64url_decode(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def iso(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


def totp(secret_b32, at, step=30, digits=6):
    """RFC 6238 TOTP (HMAC-SHA1), the code an authenticator app shows at time `at`."""
    key = base64.b32decode(secret_b32 + "=" * (-len(secret_b32) % 8), casefold=True)
    mac = hmac.new(key, struct.pack(">Q", int(at // step)), hashlib.sha1).digest()
    offset = mac[-1] & 0x0F
    value = struct.unpack(">I", mac[offset:offset + 4])[0] & 0x7FFFFFFF
    return str(value % (10 ** digits)).zfill(digits)


class Backend:
    def __init__(self, stub, http_error):
        self.stub = stub
        self.HttpError = http_error
        self.anon_key = stub.args.anon_key
        self.jwt_secret = (stub.args.jwt_secret or secrets.token_hex(32)).encode("utf-8")
        # Signs the stand-in provider tokens of /__stub/oauth/token, apart from the session tokens.
        self.oauth_secret = secrets.token_bytes(32)
        self.reset()
        stub.on_reset(self.reset)

    def reset(self):
        self.users = {}           # id -> user record
        self.codes = {}           # (email, kind) -> {"code", "expires"}
        self.refresh_tokens = {}  # token -> {"user_id", "session_id", "used"}
        self.sessions = {}        # session_id -> {"user_id", "aal"}
        self.challenges = {}      # id -> {"factor_id", "user_id", "expires", "used"}
        self.oauth_access = {}    # stand-in provider access token -> (provider, email, name)
        self.tables = {name: [] for name in TABLES}
        self.devices = {}         # user_id -> [device]
        self.device_seq = 0
        self.premium = {}         # user_id -> {"is_premium", "plan_tier"}

    # ── helpers ──────────────────────────────────────────────────────

    def error(self, status, message, code=None):
        body = {"code": status, "msg": message}
        if code:
            body["error_code"] = code
        raise self.HttpError(status, body)

    def check_apikey(self, request):
        key = request.header("apikey")
        if not key:
            raise self.HttpError(401, {"message": "No API key found in request"})
        if not hmac.compare_digest(key, self.anon_key):
            raise self.HttpError(401, {"message": "Invalid API key"})

    def user_by_email(self, email):
        email = (email or "").strip().lower()
        for user in self.users.values():
            if user["email"] == email:
                return user
        return None

    def hash_password(self, password, salt=None):
        salt = salt or secrets.token_bytes(16)
        digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, PASSWORD_HASH_ITERATIONS)
        return salt.hex() + "$" + digest.hex()

    def password_matches(self, user, password):
        if not user.get("password_hash"):
            return False
        salt_hex, _ = user["password_hash"].split("$", 1)
        return hmac.compare_digest(self.hash_password(password, bytes.fromhex(salt_hex)), user["password_hash"])

    def check_password_rule(self, password):
        if not isinstance(password, str) or len(password) < MIN_PASSWORD_LENGTH:
            self.error(422, "Password should be at least %d characters." % MIN_PASSWORD_LENGTH, "weak_password")

    def user_json(self, user):
        return {
            "id": user["id"], "aud": "authenticated", "role": "authenticated", "email": user["email"],
            "email_confirmed_at": iso(user["confirmed_at"]) if user["confirmed_at"] else None,
            "confirmed_at": iso(user["confirmed_at"]) if user["confirmed_at"] else None,
            "user_metadata": user["user_metadata"],
            "app_metadata": {"provider": user["providers"][0], "providers": user["providers"]},
            "factors": [{"id": f["id"], "factor_type": "totp", "friendly_name": f["friendly_name"],
                         "status": f["status"], "created_at": iso(f["created_at"])}
                        for f in user["factors"]],
            "created_at": iso(user["created_at"]),
        }

    def new_user(self, email, password, metadata, provider, confirmed):
        now = time.time()
        user = {"id": str(uuid.uuid4()), "email": email, "password_hash": None, "user_metadata": metadata,
                "providers": [provider], "confirmed_at": now if confirmed else None, "created_at": now,
                "factors": []}
        if password is not None:
            user["password_hash"] = self.hash_password(password)
        self.users[user["id"]] = user
        return user

    def send_code(self, user, kind):
        code = "%06d" % secrets.randbelow(10 ** 6)
        self.codes[(user["email"], kind)] = {"code": code, "expires": time.time() + CODE_TTL}
        if kind == "signup":
            subject, text = "Confirm your signup", "Your Privacy Pro confirmation code is %s" % code
        else:
            subject, text = "Reset your password", "Your Privacy Pro password reset code is %s" % code
        self.stub.send_mail(user["email"], kind, subject, text, code)

    def jwt(self, claims, secret):
        header = b64url(b'{"alg":"HS256","typ":"JWT"}')
        payload = b64url(_json_bytes(claims))
        signature = hmac.new(secret, (header + "." + payload).encode("ascii"), hashlib.sha256).digest()
        return header + "." + payload + "." + b64url(signature)

    def jwt_claims(self, token, secret):
        """The claims of a token signed with `secret`, or None when forged, malformed or expired."""
        try:
            header, payload, signature = token.split(".")
            expected = hmac.new(secret, (header + "." + payload).encode("ascii"), hashlib.sha256).digest()
            if not hmac.compare_digest(b64url_decode(signature), expected):
                return None
            claims = _json_loads(b64url_decode(payload))
        except (ValueError, TypeError):
            return None
        if not isinstance(claims, dict) or claims.get("exp", 0) <= time.time():
            return None
        return claims

    def issue_session(self, user, aal="aal1", session_id=None):
        session_id = session_id or str(uuid.uuid4())
        self.sessions[session_id] = {"user_id": user["id"], "aal": aal}
        now = int(time.time())
        claims = {"sub": user["id"], "email": user["email"], "aud": "authenticated", "role": "authenticated",
                  "aal": aal, "session_id": session_id, "iat": now, "exp": now + ACCESS_TOKEN_TTL,
                  "user_metadata": user["user_metadata"],
                  "app_metadata": {"provider": user["providers"][0], "providers": user["providers"]}}
        refresh = secrets.token_urlsafe(32)
        self.refresh_tokens[refresh] = {"user_id": user["id"], "session_id": session_id, "used": False}
        return {"access_token": self.jwt(claims, self.jwt_secret), "token_type": "bearer",
                "expires_in": ACCESS_TOKEN_TTL, "expires_at": now + ACCESS_TOKEN_TTL,
                "refresh_token": refresh, "user": self.user_json(user)}

    def bearer_user(self, request, rest=False):
        """The user the bearer token belongs to; 401 (in GoTrue's or PostgREST's words) otherwise."""
        auth = request.header("Authorization") or ""
        token = auth[7:].strip() if auth.lower().startswith("bearer ") else ""
        claims = self.jwt_claims(token, self.jwt_secret) if token else None
        session = self.sessions.get(claims.get("session_id")) if claims else None
        user = self.users.get(claims["sub"]) if claims else None
        if claims is None or session is None:
            if rest:
                raise self.HttpError(401, {"code": "PGRST301", "message": "JWT expired or invalid"})
            self.error(401, "Invalid or expired JWT", "bad_jwt")
        if user is None:
            if rest:
                raise self.HttpError(401, {"code": "PGRST301", "message": "User from sub claim in JWT does not exist"})
            self.error(403, "User from sub claim in JWT does not exist", "user_not_found")
        return user, claims

    # ── /auth/v1 ────────────────────────────────────────────────────

    def signup(self, request):
        self.check_apikey(request)
        body = request.json({}) or {}
        email = (body.get("email") or "").strip().lower()
        if "@" not in email:
            self.error(400, "Unable to validate email address: invalid format", "validation_failed")
        self.check_password_rule(body.get("password"))
        user = self.user_by_email(email)
        if user and user["confirmed_at"]:
            self.error(422, "User already registered", "user_already_exists")
        if user is None:
            metadata = body.get("data") if isinstance(body.get("data"), dict) else {}
            user = self.new_user(email, body["password"], metadata, "email", confirmed=False)
        else:
            # A sign-up repeated before confirming replaces the password it was first given.
            user["password_hash"] = self.hash_password(body["password"])
        self.send_code(user, "signup")
        # Confirmation is required, so GoTrue answers with the user and no session.
        return 200, self.user_json(user)

    def verify(self, request):
        self.check_apikey(request)
        body = request.json({}) or {}
        otp_type = body.get("type") or "signup"
        kind = "recovery" if otp_type == "recovery" else "signup"
        email = (body.get("email") or "").strip().lower()
        token = str(body.get("token") or "").strip()
        user = self.user_by_email(email)
        entry = self.codes.get((email, kind))
        # "email" codes are whichever of the user's codes is pending, as GoTrue's email OTP type is.
        if entry is None and otp_type == "email":
            kind = "recovery"
            entry = self.codes.get((email, kind))
        if (user is None or entry is None or entry["expires"] < time.time()
                or not hmac.compare_digest(entry["code"], token)):
            self.error(403, "Token has expired or is invalid", "otp_expired")
        del self.codes[(email, kind)]
        if not user["confirmed_at"]:
            user["confirmed_at"] = time.time()
        return 200, self.issue_session(user)

    def resend(self, request):
        self.check_apikey(request)
        body = request.json({}) or {}
        user = self.user_by_email(body.get("email"))
        # Answers the same whether or not the address is known, so it reveals no accounts.
        if user and not user["confirmed_at"] and (body.get("type") or "signup") == "signup":
            self.send_code(user, "signup")
        return 200, {}

    def recover(self, request):
        self.check_apikey(request)
        body = request.json({}) or {}
        user = self.user_by_email(body.get("email"))
        if user:
            self.send_code(user, "recovery")
        return 200, {}

    def token(self, request):
        self.check_apikey(request)
        grant = request.query.get("grant_type")
        body = request.json({}) or {}
        if grant == "password":
            user = self.user_by_email(body.get("email"))
            if user is None or not self.password_matches(user, str(body.get("password") or "")):
                self.error(400, "Invalid login credentials", "invalid_credentials")
            if not user["confirmed_at"]:
                self.error(400, "Email not confirmed", "email_not_confirmed")
            return 200, self.issue_session(user)
        if grant == "refresh_token":
            entry = self.refresh_tokens.get(str(body.get("refresh_token") or ""))
            if entry is None:
                self.error(400, "Invalid Refresh Token: Refresh Token Not Found", "refresh_token_not_found")
            if entry["used"]:
                self.error(400, "Invalid Refresh Token: Already Used", "refresh_token_already_used")
            session = self.sessions.get(entry["session_id"])
            user = self.users.get(entry["user_id"])
            if session is None or user is None:
                self.error(400, "Invalid Refresh Token: Session Expired", "session_expired")
            entry["used"] = True
            return 200, self.issue_session(user, session["aal"], entry["session_id"])
        if grant == "id_token":
            return 200, self.oauth_grant(body)
        self.error(400, "Unsupported grant type", "validation_failed")

    def oauth_grant(self, body):
        provider = body.get("provider")
        identity = None
        if body.get("id_token"):
            claims = self.jwt_claims(str(body["id_token"]), self.oauth_secret)
            if claims and claims.get("iss") == "stub-" + str(provider):
                identity = (claims.get("email"), claims.get("name"))
        elif body.get("access_token"):
            found = self.oauth_access.get(str(body["access_token"]))
            if found and found[0] == provider:
                identity = (found[1], found[2])
        if identity is None or not identity[0]:
            self.error(400, "Bad ID token", "bad_oauth_callback")
        email, name = identity
        user = self.user_by_email(email)
        if user is None:
            user = self.new_user(email, None, {"full_name": name} if name else {}, provider, confirmed=True)
        elif provider not in user["providers"]:
            user["providers"].append(provider)
        return self.issue_session(user)

    def get_user(self, request):
        self.check_apikey(request)
        user, _ = self.bearer_user(request)
        return 200, self.user_json(user)

    def put_user(self, request):
        self.check_apikey(request)
        user, _ = self.bearer_user(request)
        body = request.json({}) or {}
        if "password" in body:
            self.check_password_rule(body["password"])
            user["password_hash"] = self.hash_password(body["password"])
        if isinstance(body.get("data"), dict):
            user["user_metadata"].update(body["data"])
        return 200, self.user_json(user)

    def enroll_factor(self, request):
        self.check_apikey(request)
        user, _ = self.bearer_user(request)
        body = request.json({}) or {}
        if body.get("factor_type", "totp") != "totp":
            self.error(422, "Only TOTP factors are supported", "mfa_factor_type_not_supported")
        secret = base64.b32encode(secrets.token_bytes(20)).decode("ascii").rstrip("=")
        factor = {"id": str(uuid.uuid4()), "friendly_name": body.get("friendly_name"), "status": "unverified",
                  "secret": secret, "created_at": time.time()}
        user["factors"].append(factor)
        uri = "otpauth://totp/%s:%s?secret=%s&issuer=%s" % (
            body.get("issuer") or "PrivacyPro", user["email"], secret, body.get("issuer") or "PrivacyPro")
        return 200, {"id": factor["id"], "type": "totp", "friendly_name": factor["friendly_name"],
                     "totp": {"qr_code": "", "secret": secret, "uri": uri}}

    def user_factor(self, user, factor_id):
        for factor in user["factors"]:
            if factor["id"] == factor_id:
                return factor
        self.error(404, "Factor not found", "mfa_factor_not_found")

    def challenge(self, request, factor_id):
        self.check_apikey(request)
        user, _ = self.bearer_user(request)
        self.user_factor(user, factor_id)
        challenge_id = str(uuid.uuid4())
        expires = time.time() + CHALLENGE_TTL
        self.challenges[challenge_id] = {"factor_id": factor_id, "user_id": user["id"], "expires": expires}
        return 200, {"id": challenge_id, "type": "totp", "expires_at": int(expires)}

    def verify_factor(self, request, factor_id):
        self.check_apikey(request)
        user, claims = self.bearer_user(request)
        factor = self.user_factor(user, factor_id)
        body = request.json({}) or {}
        challenge = self.challenges.get(str(body.get("challenge_id") or ""))
        if (challenge is None or challenge["factor_id"] != factor_id or challenge["user_id"] != user["id"]
                or challenge["expires"] < time.time()):
            self.error(422, "Challenge not found or expired", "mfa_challenge_expired")
        code = str(body.get("code") or "").strip()
        now = time.time()
        # One step either side, for clocks that differ a little.
        if not any(hmac.compare_digest(totp(factor["secret"], now + d * 30), code) for d in (-1, 0, 1)):
            self.error(422, "Invalid TOTP code entered", "mfa_verification_failed")
        del self.challenges[body["challenge_id"]]
        factor["status"] = "verified"
        return 200, self.issue_session(user, "aal2", claims["session_id"])

    # ── /rest/v1 ────────────────────────────────────────────────────

    def table_def(self, table):
        if table not in TABLES:
            raise self.HttpError(404, {"code": "PGRST205",
                                       "message": "Could not find the table 'public.%s' in the schema cache" % table})
        return TABLES[table]

    def rest_select(self, request, table):
        self.check_apikey(request)
        user, _ = self.bearer_user(request, rest=True)
        keys, columns = self.table_def(table)
        rows = [r for r in self.tables[table] if r["user_id"] == user["id"]]
        for name, value in request.query.items():
            if name in ("select", "order", "limit", "offset", "on_conflict"):
                continue
            if name not in columns:
                raise self.HttpError(400, {"code": "42703", "message": "column %s.%s does not exist" % (table, name)})
            if not value.startswith("eq."):
                raise self.HttpError(400, {"code": "PGRST100", "message": "Only eq. filters are supported here"})
            rows = [r for r in rows if str(_text(r.get(name))) == value[3:]]
        order = request.query.get("order")
        if order:
            column, _, direction = order.partition(".")
            if column not in columns:
                raise self.HttpError(400, {"code": "42703", "message": "column %s.%s does not exist" % (table, column)})
            rows = sorted(rows, key=lambda r: (r.get(column) is None, "" if r.get(column) is None else r.get(column)),
                          reverse=direction == "desc")
        offset = int(request.query.get("offset") or 0)
        limit = request.query.get("limit")
        rows = rows[offset:offset + int(limit)] if limit else rows[offset:]
        select = request.query.get("select") or "*"
        if select != "*":
            wanted = [c.strip() for c in select.split(",")]
            for c in wanted:
                if c not in columns:
                    raise self.HttpError(400, {"code": "42703", "message": "column %s.%s does not exist" % (table, c)})
            rows = [{c: r.get(c) for c in wanted} for r in rows]
        return 200, [dict(r) for r in rows]

    def rest_insert(self, request, table):
        self.check_apikey(request)
        user, _ = self.bearer_user(request, rest=True)
        keys, columns = self.table_def(table)
        body = request.json(None)
        rows = body if isinstance(body, list) else [body]
        if not all(isinstance(r, dict) for r in rows):
            raise self.HttpError(400, {"code": "PGRST102", "message": "Body must be a JSON object or array of objects"})
        prefer = request.header("Prefer") or ""
        merge = "resolution=merge-duplicates" in prefer
        ignore = "resolution=ignore-duplicates" in prefer
        on_conflict = request.query.get("on_conflict")
        if (merge or ignore) and on_conflict and sorted(on_conflict.split(",")) != sorted(keys):
            raise self.HttpError(400, {"code": "42P10", "message": "there is no unique or exclusion constraint "
                                                                   "matching the ON CONFLICT specification"})
        # All rows are checked before any is written, so a bad batch changes nothing.
        for row in rows:
            for column in row:
                if column not in columns:
                    raise self.HttpError(400, {"code": "PGRST204", "message": "Could not find the '%s' column of "
                                                                              "'%s' in the schema cache" % (column, table)})
            for key in keys:
                if row.get(key) in (None, ""):
                    raise self.HttpError(400, {"code": "23502", "message": "null value in column \"%s\" of relation "
                                                                           "\"%s\" violates not-null constraint" % (key, table)})
            if row["user_id"] != user["id"]:
                raise self.HttpError(403, {"code": "42501", "message": "new row violates row-level security "
                                                                       "policy for table \"%s\"" % table})
        existing = {tuple(r[k] for k in keys): r for r in self.tables[table]}
        if not (merge or ignore):
            for row in rows:
                if tuple(row[k] for k in keys) in existing:
                    raise self.HttpError(409, {"code": "23505", "message": "duplicate key value violates unique "
                                                                           "constraint \"%s_pkey\"" % table})
        written = []
        for row in rows:
            current = existing.get(tuple(row[k] for k in keys))
            if current is None:
                current = {c: None for c in columns}
                current.update(row)
                self.tables[table].append(current)
                existing[tuple(row[k] for k in keys)] = current
            elif merge:
                current.update(row)
            written.append(dict(current))
        if "return=representation" in prefer:
            return 201, written
        return 201, None

    # ── /functions/v1 ───────────────────────────────────────────────

    def function_user(self, request):
        self.check_apikey(request)
        try:
            return self.bearer_user(request)[0]
        except self.HttpError:
            raise self.HttpError(401, {"error": "Sign in first: this function needs a valid session"})

    def device_summary(self, user_id):
        devices = self.devices.setdefault(user_id, [])
        # Extra paid slots are not sold through this stand-in yet, so every account has the base limit.
        extra = 0
        return {"device_count": len(devices), "extra_devices": extra, "discount_percent": 0,
                "max_devices": BASE_DEVICE_LIMIT + extra}

    def register_device(self, request):
        user = self.function_user(request)
        body = request.json({}) or {}
        device_id = str(body.get("device_id") or "").strip()
        if not device_id:
            raise self.HttpError(400, {"error": "device_id is required"})
        devices = self.devices.setdefault(user["id"], [])
        summary = self.device_summary(user["id"])
        now = iso(time.time())
        fields = {k: body.get(k) for k in ("platform", "device_name", "os_version", "app_version")}
        device = next((d for d in devices if d["device_id"] == device_id), None)
        if device is None:
            if len(devices) >= summary["max_devices"]:
                summary.update(status="limit_reached", slot=None,
                               message="This account already uses %d of %d devices. Remove one to use this device."
                                       % (len(devices), summary["max_devices"]))
                return 200, summary
            base_used = sum(1 for d in devices if d["slot"] == "base")
            self.device_seq += 1
            device = {"id": self.device_seq, "device_id": device_id,
                      "slot": "base" if base_used < BASE_DEVICE_LIMIT else "extra"}
            devices.append(device)
        device.update(fields)
        device["last_seen_at"] = now
        summary = self.device_summary(user["id"])
        summary.update(status="allowed", slot=device["slot"], message=None)
        return 200, summary

    def account_devices(self, request):
        user = self.function_user(request)
        return 200, {"devices": [dict(d) for d in self.devices.get(user["id"], [])]}

    def remove_device(self, request):
        user = self.function_user(request)
        body = request.json({}) or {}
        devices = self.devices.get(user["id"], [])
        keep = [d for d in devices if d["device_id"] != body.get("device_id")]
        self.devices[user["id"]] = keep
        return 200, {"removed": len(keep) < len(devices)}

    def premium_status(self, request):
        user = self.function_user(request)
        grant = self.premium.get(user["id"], {"is_premium": False, "plan_tier": None})
        return 200, dict(grant)

    def privacy_ai_chat(self, request):
        self.function_user(request)
        body = request.json({}) or {}
        message = str(body.get("message") or "").strip()
        if not message:
            raise self.HttpError(400, {"error": "The message is empty"})
        history = body.get("history") if isinstance(body.get("history"), list) else []
        return 200, {"reply": compose_reply(message, str(body.get("context") or ""), len(history))}

    # ── stub admin ──────────────────────────────────────────────────

    def admin_premium(self, request):
        body = request.json({}) or {}
        user = self.user_by_email(body.get("email"))
        if user is None:
            raise self.HttpError(404, {"error": "No such user"})
        if body.get("is_premium", True):
            tier = body.get("plan_tier") or "lifetime"
            if tier not in ("monthly", "yearly", "lifetime"):
                raise self.HttpError(400, {"error": "plan_tier must be monthly, yearly or lifetime"})
            self.premium[user["id"]] = {"is_premium": True, "plan_tier": tier}
        else:
            self.premium.pop(user["id"], None)
        self.stub.log("premium for %s: %s" % (user["email"], self.premium.get(user["id"], "off")))
        return 200, self.premium.get(user["id"], {"is_premium": False, "plan_tier": None})

    def admin_oauth_token(self, request):
        body = request.json({}) or {}
        provider = body.get("provider")
        email = (body.get("email") or "").strip().lower()
        if provider not in ("google", "facebook") or "@" not in email:
            raise self.HttpError(400, {"error": "provider (google|facebook) and email are required"})
        now = int(time.time())
        claims = {"iss": "stub-" + provider, "sub": hashlib.sha256(email.encode()).hexdigest()[:21],
                  "email": email, "email_verified": True, "iat": now, "exp": now + ACCESS_TOKEN_TTL}
        if body.get("name"):
            claims["name"] = body["name"]
        access = secrets.token_urlsafe(24)
        self.oauth_access[access] = (provider, email, body.get("name"))
        return 200, {"id_token": self.jwt(claims, self.oauth_secret), "access_token": access}


# Topics the chat recognises in a message, each with the advice it adds to the reply.
TOPICS = [
    (("password", "passcode", "login", "credential"),
     "Use a long, unique password for every account and keep them in your vault."),
    (("phish", "scam", "link", "sms", "suspicious", "fraud"),
     "Do not open links or codes from unexpected messages; check the sender and the address first."),
    (("2fa", "mfa", "otp", "authenticator", "two-factor", "code"),
     "Turn on two-factor sign-in with an authenticator app wherever you can."),
    (("wifi", "wi-fi", "vpn", "network", "hotspot"),
     "Avoid open Wi-Fi for sensitive tasks, or use a trusted VPN."),
    (("app", "permission", "install", "apk", "malware", "virus"),
     "Install apps only from trusted stores and remove permissions an app does not need."),
    (("card", "bank", "payment", "paypal"),
     "Watch your statements and never share a card's CVV or a bank code with anyone."),
    (("track", "location", "ads", "cookie", "browser"),
     "Limit location access and clear cookies, or use private browsing."),
]


def compose_reply(message, context, history_len):
    """A reply built from the message: the topics it mentions, the summary, the chat so far."""
    lowered = message.lower()
    tips = [tip for words, tip in TOPICS if any(w in lowered for w in words)]
    words = len(message.split())
    quoted = message if len(message) <= 80 else message[:77] + "..."
    parts = ['You asked: "%s" (%d word%s).' % (quoted, words, "" if words == 1 else "s")]
    parts.extend(tips or ["Review your accounts' security settings and keep your apps up to date."])
    if context.strip():
        parts.append("Based on your device summary (%s)." % context.strip()[:120])
    if history_len:
        parts.append("This follows %d earlier message%s in this chat." % (history_len, "" if history_len == 1 else "s"))
    return " ".join(parts)


def _json_bytes(obj):
    return json.dumps(obj, separators=(",", ":")).encode("utf-8")


def _json_loads(data):
    return json.loads(data.decode("utf-8"))


def _text(value):
    if isinstance(value, bool):
        return "true" if value else "false"
    return "" if value is None else value


def register(router, stub, http_error):
    b = Backend(stub, http_error)
    # realtime.py watches the same tables.
    stub.backend = b
    router.add("POST", "/auth/v1/signup", b.signup)
    router.add("POST", "/auth/v1/verify", b.verify)
    router.add("POST", "/auth/v1/resend", b.resend)
    router.add("POST", "/auth/v1/recover", b.recover)
    router.add("POST", "/auth/v1/token", b.token)
    router.add("GET", "/auth/v1/user", b.get_user)
    router.add("PUT", "/auth/v1/user", b.put_user)
    router.add("POST", "/auth/v1/factors", b.enroll_factor)
    router.add("POST", "/auth/v1/factors/(?P<factor_id>[^/]+)/challenge", b.challenge)
    router.add("POST", "/auth/v1/factors/(?P<factor_id>[^/]+)/verify", b.verify_factor)
    router.add("GET", "/rest/v1/(?P<table>[a-z_]+)", b.rest_select)
    router.add("POST", "/rest/v1/(?P<table>[a-z_]+)", b.rest_insert)
    router.add("POST", "/functions/v1/register-device", b.register_device)
    router.add("POST", "/functions/v1/account-devices", b.account_devices)
    router.add("POST", "/functions/v1/remove-device", b.remove_device)
    router.add("POST", "/functions/v1/premium-status", b.premium_status)
    router.add("POST", "/functions/v1/privacy-ai-chat", b.privacy_ai_chat)
    router.add("POST", "/__stub/admin/premium", b.admin_premium)
    router.add("POST", "/__stub/oauth/token", b.admin_oauth_token)
