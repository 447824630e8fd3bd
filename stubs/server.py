#!/usr/bin/env python3
"""Stand-in for the LanveLia app's server: in memory, for local runs and tests.

Serves every endpoint of data/api/LanveLiaApi.kt. E-mail is replaced by printing the six-digit code
on this console. Errors answer 4xx with {"message": "..."}.
Run: python3 stubs/server.py [port]   (default 8000; listens on 127.0.0.1 only)
"""
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from itertools import count

DEFAULT_MESSAGE = "如果你收到这条消息，说明我可能出事了，请尽快联系我或报警。"
lock = threading.Lock()
users = {}     # user_id -> email, password, verified, code, hours, minutes, message, reminder, check_ins
contacts = {}  # contact_id -> id, user_id, name, email, phone
user_ids, check_in_ids, contact_ids = count(1), count(1), count(1)


class Fail(Exception):
    """args: HTTP status, message."""


def need(body, *keys):
    missing = [k for k in keys if body.get(k) in (None, "")]
    if missing:
        raise Fail(400, "缺少字段: " + ", ".join(missing))
    return [body[k] for k in keys]


def user(uid):
    if type(uid) is not int or uid not in users:
        raise Fail(404, "用户不存在")
    return users[uid]


def find(email):
    return next((i for i, u in users.items() if u["email"] == email), None)


def send_code(u, subject):
    u["code"] = "%06d" % secrets.randbelow(10 ** 6)
    print(f"[e-mail to {u['email']}] {subject}: {u['code']}", flush=True)
    return u["code"]


def use_code(u, code):
    if u["code"] != str(code):
        raise Fail(400, "验证码错误")
    u["code"] = None


def register(b):
    email, password = need(b, "email", "password")
    uid = find(email)
    if uid is None:
        uid = next(user_ids)
        users[uid] = {"email": email, "verified": False, "hours": 24, "minutes": 0,
                      "message": DEFAULT_MESSAGE, "reminder": True, "check_ins": []}
    elif users[uid]["verified"]:
        raise Fail(409, "该邮箱已注册")
    users[uid]["password"] = password
    send_code(users[uid], "注册验证码")
    return {"message": "验证码已发送到邮箱"}


def login_answer(uid, message):
    u = users[uid]
    return {"message": message, "user_id": uid, "email": u["email"], "check_in_count": len(u["check_ins"])}


def verify(b):
    email, code = need(b, "email", "code")
    uid = find(email)
    use_code(user(uid), code)
    users[uid]["verified"] = True
    return login_answer(uid, "验证成功")


def login(b):
    email, password = need(b, "email", "password")
    uid = find(email)
    if uid is None or users[uid]["password"] != password:
        raise Fail(401, "邮箱或密码错误")
    if not users[uid]["verified"]:
        raise Fail(403, "邮箱尚未验证")
    return login_answer(uid, "登录成功")


def forgot_password(b):
    u = user(find(need(b, "email")[0]))
    return {"message": "验证码已发送到邮箱", "code": send_code(u, "重置密码验证码")}


def reset_password(b):
    email, code, new_password = need(b, "email", "code", "new_password")
    u = user(find(email))
    use_code(u, code)
    u["password"] = new_password
    return {"message": "密码已重置"}


def add_check_in(b):
    uid = need(b, "user_id")[0]
    check_ins = user(uid)["check_ins"]
    check_ins.append({"id": next(check_in_ids), "user_id": uid,
                      "timestamp": datetime.now().strftime("%Y-%m-%d %H:%M:%S"), "note": b.get("note")})
    return len(check_ins)


def stats(uid):
    u = user(uid)
    days, day, streak = {c["timestamp"][:10] for c in u["check_ins"]}, datetime.now().date(), 0
    if str(day) not in days:  # no check-in today yet: the streak may still run up to yesterday
        day -= timedelta(days=1)
    while str(day - timedelta(days=streak)) in days:
        streak += 1
    return {"check_in_count": len(u["check_ins"]), "consecutive_days": streak,
            "last_check_in": max((c["timestamp"] for c in u["check_ins"]), default=None),
            "grace_period_hours": u["hours"], "grace_period_minutes": u["minutes"],
            "preset_message": u["message"], "daily_reminder": u["reminder"]}


def set_grace_period(b):
    uid, hours, minutes = need(b, "user_id", "hours", "minutes")
    user(uid).update(hours=hours, minutes=minutes)
    return {"message": "宽限期已更新"}


def set_preset_message(b):
    uid, message = need(b, "user_id", "message")
    user(uid)["message"] = message
    return {"message": "预设消息已更新"}


def set_daily_reminder(b):
    uid, enabled = need(b, "user_id", "enabled")
    user(uid)["reminder"] = enabled
    return {"daily_reminder": enabled}


def create_contact(b):
    uid, name, email = need(b, "user_id", "name", "email")
    user(uid)
    cid = next(contact_ids)
    contacts[cid] = {"id": cid, "user_id": uid, "name": name, "email": email, "phone": b.get("phone")}
    return {"message": "联系人已添加"}


def delete_contact(cid):
    if contacts.pop(cid, None) is None:
        raise Fail(404, "联系人不存在")
    return {"message": "联系人已删除"}


def delete_account(uid):
    user(uid)
    del users[uid]
    for cid in [c["id"] for c in contacts.values() if c["user_id"] == uid]:
        del contacts[cid]
    return {"message": "账户已删除"}


ROUTES = [
    ("POST", r"/api/auth/register", register),
    ("POST", r"/api/auth/verify", verify),
    ("POST", r"/api/auth/login", login),
    ("POST", r"/api/auth/forgot-password", forgot_password),
    ("POST", r"/api/auth/reset-password", reset_password),
    ("POST", r"/api/checkin", lambda b: add_check_in(b) and {"message": "签到成功"}),
    ("POST", r"/api/checkin/sync", lambda b: {"message": "签到已同步", "check_in_count": add_check_in(b)}),
    ("GET", r"/api/checkin/(-?\d+)", lambda i: {"check_ins": list(user(i)["check_ins"]),
                                                "check_in_count": len(user(i)["check_ins"])}),
    ("GET", r"/api/checkin/(-?\d+)/count", lambda i: {"check_in_count": len(user(i)["check_ins"])}),
    ("GET", r"/api/user/stats/(-?\d+)", stats),
    ("GET", r"/api/grace-period/(-?\d+)", lambda i: {k: user(i)[k] for k in ("hours", "minutes")}),
    ("POST", r"/api/grace-period", set_grace_period),
    ("GET", r"/api/preset-message/(-?\d+)", lambda i: {"preset_message": user(i)["message"]}),
    ("POST", r"/api/preset-message", set_preset_message),
    ("GET", r"/api/daily-reminder/(-?\d+)", lambda i: {"daily_reminder": user(i)["reminder"]}),
    ("POST", r"/api/daily-reminder", set_daily_reminder),
    ("POST", r"/api/contacts", create_contact),
    ("GET", r"/api/contacts/(-?\d+)", lambda i: user(i) and {"contacts": [c for c in contacts.values()
                                                                           if c["user_id"] == i]}),
    ("DELETE", r"/api/contacts/(-?\d+)", delete_contact),
    ("DELETE", r"/api/account/(-?\d+)", delete_account),
]


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        try:
            route = next(((fn, m) for method, pattern, fn in ROUTES
                          if method == self.command and (m := re.fullmatch(pattern, self.path))), None)
            if route is None:
                raise Fail(404, "接口不存在")
            fn, m = route
            args = [int(g) for g in m.groups()]
            if self.command == "POST":
                args.append(self.body())
            with lock:
                status, result = 200, fn(*args)
        except Fail as e:
            status, result = e.args[0], {"message": e.args[1]}
        data = json.dumps(result, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            raise Fail(400, "请求体必须是 JSON 对象")
        return body

    do_GET = do_POST = do_DELETE = answer


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Listening on http://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
