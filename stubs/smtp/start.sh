#!/bin/bash
# Stand-in for the shop's mail server: Debian's python3-aiosmtpd listening on 127.0.0.1:${SMTP_PORT:-2525};
# each message received is kept as one file in the Maildir ${SMTP_MAILDIR:-/tmp/smtp-sink} (new/).
set -eu
dir=${SMTP_MAILDIR:-/tmp/smtp-sink}
mkdir -p "$dir/new" "$dir/cur" "$dir/tmp"
exec /usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:${SMTP_PORT:-2525} -c aiosmtpd.handlers.Mailbox "$dir"
