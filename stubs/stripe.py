"""Stand-in for Privacy Pro's Stripe checkout edge function (used by stubs/server.py, for the tests
and the start command).

  POST /functions/v1/stripe-payment-sheet
      {"price_key": "MONTHLY"|"YEARLY"|"LIFETIME", "add_device": bool}  a plan, or
      {"credit_pack": "Credits10"|"Credits50"|"Credits200"}             a credit pack
      -> {"checkout_id", "status": "unpaid", "item", "amount", "currency",
          "payment_intent": null, "publishable_key": null, "message"}

The real function asks Stripe for a PaymentIntent and hands the app the PaymentSheet parameters.
No Stripe account stands behind this server, so it records the checkout for the signed-in user
and answers it unpaid, without a PaymentIntent: nothing can be charged and nothing is granted.

Stub-only endpoint:
  GET /__stub/stripe/checkouts?email=ADDRESS  {"checkouts": [...]} the checkouts ADDRESS opened
"""

import secrets
import time

# What each item would cost, in cents (the app's displayed prices).
PLAN_PRICES = {"MONTHLY": 99, "YEARLY": 999, "LIFETIME": 1499}
PACK_PRICES = {"Credits10": 199, "Credits50": 799, "Credits200": 2499}
# Extra device slots are sold at this discount off the plan price.
ADD_DEVICE_DISCOUNT_PERCENT = 50


def add_arguments(parser):
    pass


def register(router, stub, http_error):
    checkouts = []
    stub.on_reset(checkouts.clear)

    def signed_in_user(request):
        # The session check is the auth stand-in's own: ask it who the bearer token belongs to.
        lookup = type(request)("GET", "/auth/v1/user", {}, request.headers, b"")
        try:
            return router.dispatch(lookup)[1]
        except http_error:
            raise http_error(401, {"error": "Sign in first: this function needs a valid session"})

    def payment_sheet(request):
        user = signed_in_user(request)
        body = request.json({}) or {}
        price_key = body.get("price_key")
        pack = body.get("credit_pack")
        if price_key in PLAN_PRICES:
            item, amount = price_key, PLAN_PRICES[price_key]
            if body.get("add_device"):
                item += "+ADD_DEVICE"
                amount = amount * (100 - ADD_DEVICE_DISCOUNT_PERCENT) // 100
        elif pack in PACK_PRICES:
            item, amount = pack, PACK_PRICES[pack]
        else:
            raise http_error(400, {"error": "price_key (MONTHLY, YEARLY, LIFETIME) or credit_pack "
                                            "(Credits10, Credits50, Credits200) is required"})
        checkout = {"checkout_id": "cs_local_" + secrets.token_hex(8), "status": "unpaid", "item": item,
                    "amount": amount, "currency": "usd", "payment_intent": None, "publishable_key": None,
                    "message": "Card payments are not available on this server. Nothing was charged.",
                    "email": user["email"],
                    "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
        checkouts.append(checkout)
        stub.log("stripe checkout %s for %s: %s %d cents, unpaid"
                 % (checkout["checkout_id"], user["email"], item, amount))
        return 200, {k: v for k, v in checkout.items() if k not in ("email", "created_at")}

    def list_checkouts(request):
        email = (request.query.get("email") or "").strip().lower()
        return 200, {"checkouts": [c for c in checkouts if not email or c["email"] == email]}

    router.add("POST", "/functions/v1/stripe-payment-sheet", payment_sheet)
    router.add("GET", "/__stub/stripe/checkouts", list_checkouts)
