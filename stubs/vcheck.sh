#!/bin/sh
# A stand-in for the virus scanner that sample.customization.VirusBlockerImpl runs as
# /usr/local/bin/vcheck.sh <file>, because no scanner exists on this machine. It only looks for
# the standard EICAR anti-virus test string: exits 1 when the file holds it (or cannot be read),
# 0 otherwise.
grep -qF -e 'X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*' -- "$1"
[ $? -eq 1 ]
