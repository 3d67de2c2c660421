"""Runs one student program for the phone's bridge (called by BridgeService through Python).

run(source, callbacks, host, motion, params) executes the program's source with the robot's
builtins under the name `robot`, sends its prints and errors to the run's callbacks, polls the
run's cancel and stops the program when it is asked to. It returns one JSON text:
{"ok": true} or {"ok": false, "reason": "error"|"stopped", "error": ..., "exc": {...}}.
"""
import json
import sys
import time

PROGRAM_FILE = "program.py"
CHECK_EVERY_LINES = 100


class Stopped(BaseException):
    """The run was asked to stop; not an Exception, so a program cannot swallow it."""


class RobotError(Exception):
    """A builtin was used wrongly; the message says how."""


def _call(fn, *args):
    """Calls the phone or the board; what goes wrong there is the robot's error, not the program's."""
    try:
        return fn(*args)
    except BaseException as e:
        if type(e).__name__ != "ForeignException":
            raise
        text = str(e)
        raise RobotError(text.split(": ", 1)[1] if text.startswith("java.") and ": " in text else text) from None


class _Stream:
    def __init__(self, emit):
        self._emit = emit

    def write(self, text):
        if text:
            self._emit(str(text))
        return len(text)

    def flush(self):
        pass


class Robot:
    """The builtins: robot.say(...), robot.forward(...), robot.see(...) and the rest."""

    def __init__(self, host, motion, callbacks, params):
        self._host = host
        self._motion = motion
        self._cb = callbacks
        self.params = json.loads(params)

    def _check(self):
        if self._cb.cancel_requested():
            raise Stopped()

    def _board(self):
        if self._motion is None:
            raise RobotError("робот: модуль не подключён — моторы недоступны")
        return self._motion

    # speech and hearing
    def say(self, text, mute=True, pitch=1.0, rate=1.0):
        self._check()
        status = _call(self._host.say, str(text), bool(mute), float(pitch), float(rate))
        self._cb.on_said(str(text), status, False)
        self._check()
        return status

    def listen_for(self, phrases):
        answer = json.loads(_call(self._host.listen_for, json.dumps([str(p) for p in phrases], ensure_ascii=False)))
        if "error" in answer:
            raise RobotError(answer["error"])
        return bool(answer.get("ok", False))

    def heard(self):
        return _call(self._host.heard)

    def prepare_voice(self):
        _call(self._host.prepare_voice)

    def prepare_voice_demo(self):
        _call(self._host.prepare_voice_demo)

    def hear_level(self):
        return _call(self._host.hear_level)

    def heard_clap(self):
        return _call(self._host.heard_clap)

    # eyes
    def see(self, label):
        return _call(self._host.see, str(label))

    def see_where(self, label):
        return _call(self._host.see_where, str(label))

    def see_distance(self, label):
        return _call(self._host.see_distance, str(label))

    def record_start(self):
        return _call(self._host.record_start)

    def record_stop(self):
        _call(self._host.record_stop)

    # sound, light and face
    def play(self, name):
        return _call(self._host.play, str(name))

    def play_nowait(self, name):
        return _call(self._host.play_nowait, str(name))

    def clip_names(self):
        return json.loads(_call(self._host.clip_names))

    def sound(self, kind):
        _call(self._host.sound, str(kind))

    def flash(self, on):
        _call(self._host.flash, bool(on))

    def face(self, emotion):
        _call(self._host.face, str(emotion))

    def face_blink(self):
        _call(self._host.face_blink)

    def screen_text(self, text):
        _call(self._host.screen_text, str(text))

    def log_step(self, text):
        _call(self._host.log_step, str(text))

    # motors
    def step(self, direction, amount, power=30):
        self._check()
        result = _call(self._board().stepBlocking, str(direction), int(amount), int(power), 60000)
        self._check()
        return result

    def forward(self, mm, power=30):
        return self.step("forward", mm, power)

    def backward(self, mm, power=30):
        return self.step("backward", mm, power)

    def left(self, degrees, power=30):
        return self.step("left", degrees, power)

    def right(self, degrees, power=30):
        return self.step("right", degrees, power)

    def motors(self, a1=0, a2=0, a3=0, a4=0, power=30):
        self._check()
        result = _call(self._board().motorsBlocking, int(a1), int(a2), int(a3), int(a4), int(power), 60000)
        self._check()
        return result

    def drive(self, direction, power=50):
        self._check()
        return _call(self._board().drive, str(direction), int(power))

    def stop(self):
        return _call(self._board().stop)

    def write(self, line):
        self._check()
        return _call(self._board().programWrite, str(line))

    def wait(self, seconds):
        end = time.monotonic() + float(seconds)
        while True:
            self._check()
            if self._motion is not None:
                self._motion.programRenew()
            left = end - time.monotonic()
            if left <= 0:
                return
            time.sleep(min(left, 0.05))


def _program_line(tb):
    line = None
    while tb is not None:
        if tb.tb_frame.f_code.co_filename == PROGRAM_FILE:
            line = tb.tb_lineno
        tb = tb.tb_next
    return line


def _frames(tb):
    frames = []
    while tb is not None:
        code = tb.tb_frame.f_code
        frames.append("%s:%d %s" % (code.co_filename, tb.tb_lineno, code.co_name))
        tb = tb.tb_next
    return frames


def run(source, callbacks, host, motion, params):
    robot = Robot(host, motion, callbacks, params)
    asked = [False]
    count = [0]

    def tracer(frame, event, arg):
        count[0] += 1
        if count[0] % CHECK_EVERY_LINES == 0 and callbacks.cancel_requested():
            if not asked[0]:
                asked[0] = True
                callbacks.on_cancel_requested(callbacks.cancel_reason() or "stopped")
            raise Stopped()
        return tracer

    saved = sys.stdout, sys.stderr
    sys.stdout, sys.stderr = _Stream(callbacks.on_out), _Stream(callbacks.on_err)
    try:
        callbacks.on_started()
        code = compile(source, PROGRAM_FILE, "exec")
        sys.settrace(tracer)
        try:
            exec(code, {"__name__": "__main__", "robot": robot})
        finally:
            sys.settrace(None)
        return json.dumps({"ok": True})
    except SystemExit:
        return json.dumps({"ok": True})
    except Stopped:
        if not asked[0]:
            callbacks.on_cancel_requested(callbacks.cancel_reason() or "stopped")
        return json.dumps({"ok": False, "reason": callbacks.cancel_reason() or "stopped"})
    except BaseException as e:
        tb = e.__traceback__
        line = _program_line(tb)
        if isinstance(e, SyntaxError) and e.filename == PROGRAM_FILE:
            line = e.lineno
        elif line is None:
            # The fault lies in the runner or below it, not in the program.
            frames = _frames(tb)
            callbacks.on_internal_error(type(e).__name__, frames[-1].split(" ")[0] if frames else "", "\n".join(frames))
        message = str(e) or None
        sys.stderr.write("%s%s: %s\n" % ("" if line is None else "строка %d: " % line, type(e).__name__, message or ""))
        return json.dumps({"ok": False, "reason": "error", "error": "%s: %s" % (type(e).__name__, message or ""),
                           "exc": {"type": type(e).__name__, "msg": message, "line": line,
                                   "daldenex": isinstance(e, RobotError)}}, ensure_ascii=False)
    finally:
        sys.stdout, sys.stderr = saved
