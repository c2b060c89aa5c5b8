"""Stand-in for the threat definitions that Privacy Pro's backend publishes (used by
stubs/server.py). The app downloads the bundle as a public storage file:

  GET /storage/v1/object/public/threat-definitions/definitions.json
      {"version", "updated_at" (ms), "threats": [{"id", "type", "value", "name", "severity",
       "category", "file_size", "enabled"}]}, the shape ThreatDefinitions.fromJson reads

The bundle starts as stubs/threat_definitions.json (the definitions file kept beside this module)
and comes back to it on POST /__stub/reset.

Stub-only admin endpoint:
  POST /__stub/admin/threat-definitions  {"type": "package_name"|"apk_hash"|"signing_cert"|
      "component", "value", "name"?, "severity"?, "category"?, "file_size"?}
      adds one definition and publishes it as a new version (version + 1, updated_at now)
"""

import copy
import json
import os
import time

SEED_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "threat_definitions.json")
TYPES = ("apk_hash", "signing_cert", "package_name", "component")


def add_arguments(parser):
    pass


def register(router, stub, http_error):
    with open(SEED_FILE, encoding="utf-8") as f:
        seed = json.load(f)
    state = {"bundle": copy.deepcopy(seed)}

    def reset():
        state["bundle"] = copy.deepcopy(seed)

    def get_bundle(request):
        return 200, state["bundle"]

    def add_definition(request):
        body = request.json({}) or {}
        kind = body.get("type")
        value = str(body.get("value") or "").strip()
        if kind not in TYPES or not value:
            raise http_error(400, {"message": "type must be one of %s and value must be set" % ", ".join(TYPES)})
        bundle = state["bundle"]
        threat = {
            "id": body.get("id") or "%s:%s" % (kind, value),
            "type": kind,
            "value": value,
            "name": body.get("name") or value,
            "severity": int(body.get("severity", 8)),
            "category": body.get("category") or "malware",
            "file_size": int(body.get("file_size", 0)),
            "enabled": True,
        }
        bundle["threats"].append(threat)
        bundle["version"] = int(bundle.get("version", 0)) + 1
        bundle["updated_at"] = int(time.time() * 1000)
        stub.log("threat definition added: %s %s (version %d)" % (kind, value, bundle["version"]))
        return 200, {"version": bundle["version"], "threat": threat}

    stub.on_reset(reset)
    router.add("GET", "/storage/v1/object/public/threat-definitions/definitions.json", get_bundle)
    router.add("POST", "/__stub/admin/threat-definitions", add_definition)
