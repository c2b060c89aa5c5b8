"""Stand-in for Google Safe Browsing v4 (used by stubs/server.py, for the tests and the start
command). It keeps a list of flagged URLs in memory and answers the Lookup API the app calls
(BuildConfig.SAFE_BROWSING_URL):

  POST /v4/threatMatches:find?key=KEY  {"client", "threatInfo": {"threatTypes", "platformTypes",
       "threatEntryTypes", "threatEntries": [{"url"}]}}  ->  {"matches": [{"threatType",
       "platformType", "threatEntryType": "URL", "threat": {"url"}, "cacheDuration"}]} or {}

As the real service does, each asked URL is canonicalised and looked up under its host-suffix /
path-prefix expressions, and a flagged entry matches only for the threat types and platforms the
request asks for. A request without a key is refused (403), a malformed one gets 400.

Stub-only admin endpoint:
  POST /__stub/safebrowsing/flag  {"url", "threatType": "MALWARE", "platformType": "ANY_PLATFORM"}
       flags a URL (every URL under it, when it ends in "/"); /__stub/reset forgets them all.
"""

import posixpath
import re
import urllib.parse


def add_arguments(parser):
    parser.add_argument("--flag-url", action="append", default=[], metavar="URL",
                        help="flag URL as MALWARE for Safe Browsing at start (repeatable)")


def canonical(url):
    """(host, path, query) of url, canonicalised roughly as the Safe Browsing spec asks."""
    url = re.sub(r"[\t\r\n]", "", url.strip()).split("#", 1)[0]
    if "://" not in url:
        url = "http://" + url
    parts = urllib.parse.urlsplit(url)
    host = re.sub(r"\.+", ".", urllib.parse.unquote(parts.hostname or "").strip(".").lower())
    path = urllib.parse.unquote(parts.path) or "/"
    path = re.sub(r"/+", "/", path)
    keep_slash = path.endswith("/")
    path = posixpath.normpath(path)
    if keep_slash and not path.endswith("/"):
        path += "/"
    return host, path, parts.query


def expressions(url):
    """The host-suffix / path-prefix expressions the real service looks a URL up under."""
    host, path, query = canonical(url)
    hosts = [host]
    labels = host.split(".")
    if not re.fullmatch(r"[\d.]+", host):
        tail = labels[-5:]
        hosts += [".".join(tail[i:]) for i in range(len(tail) - 1) if ".".join(tail[i:]) != host]
    paths = [path + "?" + query] if query else []
    paths.append(path)
    segments = [s for s in path.split("/") if s]
    if not path.endswith("/"):
        segments = segments[:-1]
    prefix = "/"
    paths.append(prefix)
    for segment in segments[:3]:
        prefix += segment + "/"
        paths.append(prefix)
    return {h + p for h in hosts for p in dict.fromkeys(paths)}


class SafeBrowsing:
    def __init__(self, stub, http_error):
        self.stub = stub
        self.http_error = http_error
        self.flagged = []  # (expression, threatType, platformType)
        self.seed = list(getattr(stub.args, "flag_url", []) or [])
        stub.on_reset(self.reset)
        self.reset()

    def reset(self):
        self.flagged = []
        for url in self.seed:
            self.flag(url, "MALWARE", "ANY_PLATFORM")

    def flag(self, url, threat_type, platform_type):
        host, path, query = canonical(url)
        self.flagged.append((host + path + ("?" + query if query else ""), threat_type, platform_type))
        self.stub.log("safe browsing: flagged %s as %s" % (url, threat_type))

    def find(self, request):
        if not request.query.get("key"):
            raise self.http_error(403, {"error": {"code": 403, "status": "PERMISSION_DENIED",
                                                  "message": "The request is missing a valid API key."}})
        info = (request.json({}) or {}).get("threatInfo") or {}
        types = info.get("threatTypes") or []
        platforms = info.get("platformTypes") or []
        entries = info.get("threatEntries") or []
        if not types or not platforms or not entries or "URL" not in (info.get("threatEntryTypes") or []):
            raise self.http_error(400, {"error": {"code": 400, "status": "INVALID_ARGUMENT",
                                                  "message": "Invalid threatInfo"}})
        matches = []
        for entry in entries:
            url = (entry or {}).get("url") or ""
            if not url:
                continue
            exprs = expressions(url)
            for expr, threat_type, platform_type in self.flagged:
                if expr in exprs and threat_type in types and (
                        platform_type in platforms or "ALL_PLATFORMS" in platforms):
                    match = {"threatType": threat_type, "platformType": platform_type,
                             "threatEntryType": "URL", "threat": {"url": url}, "cacheDuration": "300s"}
                    if match not in matches:
                        matches.append(match)
        return 200, ({"matches": matches} if matches else {})

    def admin_flag(self, request):
        body = request.json({}) or {}
        if not body.get("url"):
            raise self.http_error(400, {"message": "url is required"})
        self.flag(body["url"], body.get("threatType") or "MALWARE", body.get("platformType") or "ANY_PLATFORM")
        return 200, {"ok": True}


def register(router, stub, http_error):
    sb = SafeBrowsing(stub, http_error)
    router.add("POST", "/v4/threatMatches:find", sb.find)
    router.add("POST", "/__stub/safebrowsing/flag", sb.admin_flag)
