#!/usr/bin/env python3
"""Stand-in for the AI diagnosis backend server (not part of this repository), for local runs.

Answers the app's requests on 127.0.0.1 at the port given on the command line, logging each one:
GET /api/health, POST /api/video-chat (multipart: session_id, question, frame), POST
/api/rtc/session/start and /api/rtc/session/stop. Every answer is computed from the request: no AI.
RTC sessions need VOLC_RTC_APP_ID and VOLC_RTC_APP_KEY in the environment.
"""
import email.parser
import email.policy
import hashlib
import hmac
import json
import os
import struct
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

rooms = {}


def jpeg_size(data):
    """(width, height) from a JPEG's start-of-frame segment, or None when it is no readable JPEG."""
    if data[:2] != b"\xff\xd8":
        return None
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            return None
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    return None


def video_chat(fields):
    question = fields.get("question", b"").decode("utf-8").strip()
    frame = fields.get("frame", b"")
    if not question or not frame:
        return 400, {"message": "问题或画面为空"}
    size = jpeg_size(frame)
    seen = f"{size[0]}x{size[1]} 的画面，{len(frame)} 字节" if size else f"{len(frame)} 字节的数据，不是可读的 JPEG"
    steps = [f"核对问题：{question}", f"画面：{seen}"]
    steps.append("画面可用，按问题逐项检查设备" if size else "请重新拍摄设备画面")
    return 200, {
        "request_id": uuid.uuid4().hex,
        "session_id": fields.get("session_id", b"").decode("utf-8"),
        "answer": f"已收到问题“{question}”和{seen}。",
        "summary": f"问题：{question}；收到{seen}",
        "steps": steps,
        "need_retake": size is None,
        "safety_warning": False,
        "safety_message": "",
        "confidence": "low",
    }


def start_session(body):
    app_id, app_key = os.environ.get("VOLC_RTC_APP_ID"), os.environ.get("VOLC_RTC_APP_KEY")
    if not app_id or not app_key:
        return 503, {"detail": "VOLC_RTC_APP_ID 和 VOLC_RTC_APP_KEY 未配置"}
    agent = bool(body.get("start_agent"))
    room, user = "room_" + uuid.uuid4().hex[:8], "user_" + uuid.uuid4().hex[:8]
    token = hmac.new(app_key.encode(), f"{app_id}{room}{user}".encode(), hashlib.sha256).hexdigest()
    task = uuid.uuid4().hex if agent else ""
    rooms[room] = task
    return 200, {"app_id": app_id, "room_id": room, "user_id": user, "token": token, "task_id": task,
                 "agent_started": agent, "agent_error": "", "message": f"已创建房间 {room}"}


def stop_session(body):
    room = body.get("room_id")
    if room not in rooms:
        return 404, {"detail": f"房间不存在：{room}"}
    del rooms[room]
    return 200, {"message": f"已结束房间 {room}"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.reply(*((200, {"status": "ok"}) if self.path == "/api/health" else (404, {"detail": "not found"})))

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path == "/api/video-chat":
            head = f"Content-Type: {self.headers.get('Content-Type')}\r\n\r\n".encode()
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + data)
            fields = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True)
                      for part in message.iter_parts()}
            self.reply(*video_chat(fields))
        elif self.path in ("/api/rtc/session/start", "/api/rtc/session/stop"):
            body = json.loads(data or b"{}")
            self.reply(*(start_session(body) if self.path.endswith("start") else stop_session(body)))
        else:
            self.reply(404, {"detail": "not found"})

    def reply(self, code, payload):
        body = json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print(f"[backend] {self.command} {self.path} -> {args[1]}", flush=True)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
