#!/usr/bin/env python3
"""Stand-in for a serial FLINTEC weighing module as JHIM's FLINTEC model drives it (jhim/scale/models/FLINTEC.java).

It makes a pseudo-terminal and links its device at LINK (JHIM's scale property 'path'). Commands are lines ending in
CR LF; every answer is one line ending in CR (JHIM reads up to CR and looks at the first bytes):
  CE                  -> E+<5 digits>: a new access code; CE <code> -> OK (one protected command allowed) or ERR
  protected (after a CE): DP|CM|DS|ZT|ZR|ZI|NR|NT <value> (set a parameter), CS (save parameters),
                      SZ (zero: the present gross weight becomes zero), RZ (clear that zero), CZ (calibrate the empty
                      plate), CG <grams> (calibrate with that weight on the plate), FD (factory defaults) -> OK or ERR
  FM|FL <value>       -> OK (set), WP -> OK (save);  SR -> OK (reset: parameters back to the saved ones, zero cleared)
  <parameter>         -> "<parameter> <value>" (CM MR DS DP ZT ZR ZI NR NT FM FL UR; AZ/AG the calibration zero/gain)
  FPN -> P:<product>, FFV -> firmware, RS -> serial number, IS -> IS <status>
  SW                  -> weight lines until the next command, as fast as the port takes them (ten lines stay
                         unread ahead of the reader): W<sign><net, 6 digits>,<gross, 6 digits>,<status>
                         status 1 = stable (the load has not changed since the previous line), +2 = net zero
The load on the plate is what a person writes, in grams, into WEIGHTFILE: echo 1000 > /tmp/jhim-flintec.weight
usage: flintec_scale.py [LINK=/tmp/jhim-flintec] [WEIGHTFILE=LINK.weight]
"""
import fcntl
import os
import random
import select
import signal
import struct
import sys
import termios
import tty

link = sys.argv[1] if len(sys.argv) > 1 else '/tmp/jhim-flintec'
wfile = sys.argv[2] if len(sys.argv) > 2 else link + '.weight'
FACTORY = {'CM': 60000, 'MR': 0, 'DS': 20, 'DP': 0, 'ZT': 0, 'ZR': 0, 'ZI': 0, 'NR': 1, 'NT': 500, 'FM': 0, 'FL': 5, 'UR': 5}
PROTECTED = ('DP', 'CM', 'DS', 'ZT', 'ZR', 'ZI', 'NR', 'NT')
params, saved = dict(FACTORY), dict(FACTORY)
cal_zero, gain, zero = 0, 1.0, 0          # calibration (load of the empty plate, grams per gram of load), set zero
code, armed, streaming, last_load = None, False, False, None
LINE = 18                                 # bytes of a weight line with its CR


def load():
    try:
        with open(wfile) as f:
            return int(f.read().strip() or 0)
    except (OSError, ValueError):
        return 0


def reading():
    """(net, gross, status) of the present load."""
    global last_load
    w = load()
    stable = w == last_load
    last_load = w
    gross = round((w - cal_zero) * gain)
    net = gross - zero
    return net, gross, (1 if stable else 0) + (2 if net == 0 else 0)


def weight_line():
    net, gross, status = reading()
    return 'W%s%06d,%06d,%d' % ('+' if net >= 0 else '-', min(abs(net), 999999), min(abs(gross), 999999), status)


def answer(line):
    global code, armed, streaming, params, cal_zero, gain, zero
    cmd, _, arg = line.partition(' ')
    arg = arg.strip()
    streaming = False
    if cmd == 'CE':
        if not arg:
            code = '%05d' % random.randrange(100000)
            return 'E+' + code
        armed, code = arg == code, None
        return 'OK' if armed else 'ERR'
    if cmd in ('CS', 'SZ', 'RZ', 'CZ', 'CG', 'FD') or (cmd in PROTECTED and arg):
        if not armed:
            return 'ERR'
        armed = False
        if cmd == 'CS':
            saved.update(params)
        elif cmd == 'SZ':
            zero = reading()[1]
        elif cmd == 'RZ':
            zero = 0
        elif cmd == 'CZ':
            cal_zero, zero = load(), 0
        elif cmd == 'CG':
            if not arg.isdigit() or load() == cal_zero:
                return 'ERR'
            gain, zero = int(arg) / (load() - cal_zero), 0
        elif cmd == 'FD':
            params, cal_zero, gain, zero = dict(FACTORY), 0, 1.0, 0
            saved.update(FACTORY)
        else:
            if not arg.lstrip('-').isdigit():
                return 'ERR'
            params[cmd] = int(arg)
        return 'OK'
    if cmd in ('FM', 'FL') and arg:
        if not arg.isdigit():
            return 'ERR'
        params[cmd] = int(arg)
        return 'OK'
    if cmd == 'WP':
        saved.update(params)
        return 'OK'
    if cmd == 'SR':
        params, zero = dict(saved), 0
        return 'OK'
    if cmd in params and not arg:
        return '%s %d' % (cmd, params[cmd])
    if cmd == 'AZ':
        return 'AZ %d' % cal_zero
    if cmd == 'AG':
        return 'AG %.5f' % gain
    if cmd == 'FPN':
        return 'P:FLINTEC-STANDIN'
    if cmd == 'FFV':
        return 'FFV 1.0'
    if cmd == 'RS':
        return 'RS 00000001'
    if cmd == 'IS':
        return 'IS %d' % reading()[2]
    if cmd == 'SW':
        streaming = True
        return weight_line()
    return 'ERR'


master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.unlink(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
print('FLINTEC scale on', link, '->', os.ttyname(slave), 'load from', wfile, flush=True)
buf = b''
try:
    while True:
        if select.select([master], [], [], 0.01 if streaming else None)[0]:
            buf += os.read(master, 256)
        elif streaming and struct.unpack('i', fcntl.ioctl(slave, termios.FIONREAD, b'\0' * 4))[0] < 10 * LINE:
            os.write(master, weight_line().encode() + b'\r')
        while b'\n' in buf or b'\r' in buf:
            end = min(i for i in (buf.find(b'\r'), buf.find(b'\n')) if i >= 0)
            line, buf = buf[:end].decode('latin-1').strip(), buf[end + 1:]
            if line:
                reply = answer(line)
                print(line, '->', reply, flush=True)
                os.write(master, reply.encode() + b'\r')
finally:
    os.unlink(link)
