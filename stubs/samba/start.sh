#!/bin/bash
# Starts the SMB stand-in (Debian samba, see smb.conf; run as root): share //127.0.0.1/elvis on /tmp/smbshare,
# user elvis with password elvis.
set -eu
conf=$(cd "$(dirname "$0")" && pwd)/smb.conf
mkdir -p /tmp/smbshare /tmp/samba-run/private /tmp/samba-run/lock /tmp/samba-run/state /tmp/samba-run/cache
chmod 777 /tmp/smbshare
id elvis >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin elvis
printf 'elvis\nelvis\n' | smbpasswd -c "$conf" -s -a elvis >/dev/null
exec smbd -F --no-process-group --debug-stdout -s "$conf"
