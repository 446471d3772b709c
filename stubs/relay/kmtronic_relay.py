#!/usr/bin/env python3
"""Stand-in for the four-relay serial board of JHIM's KMTronic model (jhim/relay/KMTronicRelay.java).

It makes a pseudo-terminal and links its device at LINK (the code opens /dev/relay: run as root), then decodes
the 3-byte frames JHIM writes there: FF <relay 1..4> <01 on | 00 off>. It keeps the state of relays 1-4 and
writes it, one relay a line, to STATEFILE after each frame (cat /tmp/jhim-relay.txt); each change is printed too.
usage: kmtronic_relay.py [LINK=/dev/relay] [STATEFILE=/tmp/jhim-relay.txt]
"""
import os
import signal
import sys
import tty

link = sys.argv[1] if len(sys.argv) > 1 else '/dev/relay'
sfile = sys.argv[2] if len(sys.argv) > 2 else '/tmp/jhim-relay.txt'
state = [False] * 4


def save():
    with open(sfile + '.tmp', 'w') as f:
        f.write(''.join('relay %d: %s\n' % (i + 1, 'ON' if on else 'off') for i, on in enumerate(state)))
    os.replace(sfile + '.tmp', sfile)


master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.unlink(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
save()
print('relay board on', link, '->', os.ttyname(slave), 'state in', sfile, flush=True)
buf = b''
try:
    while True:
        buf += os.read(master, 256)
        while len(buf) >= 3:
            if buf[0] != 0xFF or not 1 <= buf[1] <= 4 or buf[2] > 1:
                buf = buf[1:]
                continue
            i, on = buf[1] - 1, buf[2] == 1
            buf = buf[3:]
            if state[i] != on:
                state[i] = on
                print('relay', i + 1, 'ON' if on else 'off', '| on:', [n + 1 for n in range(4) if state[n]], flush=True)
            save()
finally:
    os.unlink(link)
