#!/usr/bin/env python3
"""Stand-in for a serial scanner scale of JHIM's MAGELLAN9400 model (jhim/scale/models/MAGELLAN9400.java).

It makes a pseudo-terminal and links its device at LINK (JHIM's scale property 'path'), then answers the frames
JHIM's own serial code sends there:
  EOT ENQ (poll)           -> STX "02" "000" <grams, 5 digits> ETX while a weight is on the plate,
                              STX "09" "00000" ETX (status, plate empty) otherwise;
  EOT STX <record> ETX     -> ACK; the record (e.g. "04" price ESC description: what the scale shows) is printed.
The weight is what a person writes, in grams, into WEIGHTFILE (default LINK.weight): echo 1250 > /tmp/jhim-scale.weight
usage: magellan_scale.py [LINK=/tmp/jhim-scale] [WEIGHTFILE]
"""
import os
import signal
import sys
import tty

STX, ETX, EOT, ENQ, ACK = b'\x02', b'\x03', b'\x04', b'\x05', b'\x06'
link = sys.argv[1] if len(sys.argv) > 1 else '/tmp/jhim-scale'
wfile = sys.argv[2] if len(sys.argv) > 2 else link + '.weight'


def grams():
    try:
        with open(wfile) as f:
            return max(0, min(99999, int(f.read().strip() or 0)))
    except (OSError, ValueError):
        return 0


master, slave = os.openpty()
tty.setraw(slave)
if os.path.lexists(link):
    os.unlink(link)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
print('scale on', link, '->', os.ttyname(slave), 'weight from', wfile, flush=True)
buf = b''
try:
    while True:
        buf += os.read(master, 256)
        while buf:
            if buf.startswith(EOT + ENQ):
                buf = buf[2:]
                w = grams()
                os.write(master, STX + (b'02000%05d' % w if w else b'0900000') + ETX)
            elif buf.startswith(EOT + STX):
                end = buf.find(ETX)
                if end < 0:
                    break
                print('record', buf[2:end].replace(b'\x1b', b' | ').decode('latin-1'), flush=True)
                buf = buf[end + 1:]
                os.write(master, ACK)
            elif buf == EOT:
                break
            else:
                buf = buf[1:]
finally:
    os.unlink(link)
