#!/bin/bash
# Throw-away MIT Kerberos KDC for tests (realm TEST.REALM on 127.0.0.1, random port).
# Needs Debian packages krb5-kdc krb5-admin-server krb5-user, and python3.
#   kdc.sh start DIR  - create realm + principals in DIR, start krb5kdc, print DIR/krb5.conf
#   kdc.sh stop DIR   - kill that KDC and remove DIR
# Principals: alice (password alice-pw, requires_preauth), bob (DIR/bob.keytab),
# HTTP/localhost (DIR/http.keytab), rc4svc/localhost (arcfour-hmac keys and session keys only, DIR/rc4svc.keytab).
# Nothing under /etc is read or changed: KRB5_CONFIG and KRB5_KDC_PROFILE point into DIR.
set -euo pipefail
export PATH="/usr/sbin:/sbin:$PATH"
REALM=TEST.REALM
ENCS="aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96 arcfour-hmac"

usage() { echo "usage: $0 start|stop DIR" >&2; exit 2; }
[ $# -eq 2 ] || usage

case "$1" in
start)
  mkdir -p "$2"
  D=$(cd "$2" && pwd)
  export KRB5_CONFIG="$D/krb5.conf" KRB5_KDC_PROFILE="$D/kdc.conf"
  # A port that is free for both TCP and UDP on 127.0.0.1.
  PORT=$(python3 -c '
import socket
while True:
    t = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    t.bind(("127.0.0.1", 0)); p = t.getsockname()[1]
    u = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        u.bind(("127.0.0.1", p)); print(p); break
    except OSError:
        pass
    finally:
        u.close(); t.close()')

  cat > "$D/krb5.conf" <<EOF
[libdefaults]
  default_realm = $REALM
  dns_lookup_kdc = false
  dns_lookup_realm = false
  rdns = false
  allow_weak_crypto = true
  allow_rc4 = true
  permitted_enctypes = $ENCS
  default_tkt_enctypes = $ENCS
  default_tgs_enctypes = $ENCS
[realms]
  $REALM = {
    kdc = 127.0.0.1:$PORT
  }
[domain_realm]
  localhost = $REALM
EOF
  cat > "$D/kdc.conf" <<EOF
[kdcdefaults]
  kdc_ports = $PORT
  kdc_tcp_ports = $PORT
[realms]
  $REALM = {
    database_name = $D/principal
    key_stash_file = $D/stash
    acl_file = $D/kadm5.acl
    master_key_type = aes256-cts-hmac-sha1-96
    supported_enctypes = aes256-cts-hmac-sha1-96:normal aes128-cts-hmac-sha1-96:normal arcfour-hmac:normal
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT
  }
[logging]
  kdc = FILE:$D/kdc.log
EOF
  echo "*/admin@$REALM *" > "$D/kadm5.acl"

  kdb5_util -r $REALM create -s -P "$(head -c 32 /dev/urandom | base64)" > /dev/null
  # kadmin.local -q exits 0 even when a query fails; the keytab check below catches that.
  q() { kadmin.local -r $REALM -q "$1" >> "$D/kadmin.log" 2>&1; }
  q "addprinc -pw alice-pw +requires_preauth alice"
  q "addprinc -randkey bob"
  q "ktadd -k $D/bob.keytab -norandkey bob"
  q "addprinc -randkey HTTP/localhost"
  q "ktadd -k $D/http.keytab -norandkey HTTP/localhost"
  q "addprinc -randkey -e arcfour-hmac:normal rc4svc/localhost"
  q "ktadd -k $D/rc4svc.keytab -norandkey rc4svc/localhost"
  q "set_string rc4svc/localhost session_enctypes arcfour-hmac"
  for k in bob http rc4svc; do
    [ -s "$D/$k.keytab" ] || { echo "kadmin.local failed:" >&2; cat "$D/kadmin.log" >&2; exit 1; }
  done

  krb5kdc -n -r $REALM < /dev/null >> "$D/kdc.log" 2>&1 &
  echo $! > "$D/kdc.pid"
  for _ in $(seq 50); do
    if kinit -k -t "$D/bob.keytab" -c "FILE:$D/bob.cc" bob > /dev/null 2>&1; then
      echo "$D/krb5.conf"
      exit 0
    fi
    sleep 0.2
  done
  echo "KDC did not answer on 127.0.0.1:$PORT; log:" >&2
  cat "$D/kdc.log" >&2
  kill "$(cat "$D/kdc.pid")" 2> /dev/null || true
  exit 1
  ;;
stop)
  [ -d "$2" ] || exit 0
  if [ -f "$2/kdc.pid" ]; then
    PID=$(cat "$2/kdc.pid")
    kill "$PID" 2> /dev/null || true
    for _ in $(seq 50); do kill -0 "$PID" 2> /dev/null || break; sleep 0.1; done
    kill -9 "$PID" 2> /dev/null || true
  fi
  rm -rf "$2"
  ;;
*) usage ;;
esac
