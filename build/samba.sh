#!/usr/bin/env bash
# A local SMB server for the NAS module (SmbUtilsModule): Debian's smbd on 127.0.0.1:445 with one share and one user,
# its smb.conf and all its state under one folder. Needs root and the package samba (.ci/run installs it).
#   build/samba.sh start   starts it (does nothing if it runs already) and prints host, user, password and share
#   build/samba.sh stop    stops it
# Settings (environment): SMB_DIR (default /tmp/fttr-samba), SMB_USER (nasuser), SMB_PASSWORD (naspass),
# SMB_SHARE (nas). The shared folder is $SMB_DIR/share.
set -euo pipefail
dir=${SMB_DIR:-/tmp/fttr-samba}
user=${SMB_USER:-nasuser}
password=${SMB_PASSWORD:-naspass}
share=${SMB_SHARE:-nas}
conf=$dir/smb.conf

running() {
    local pid
    for pid in "$dir"/run/smbd*.pid; do
        [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null && return 0
    done
    return 1
}

case "${1:-}" in
start)
    if ! running; then
        mkdir -p "$dir"/run "$dir"/lock "$dir"/state "$dir"/cache "$dir"/private "$dir"/log "$dir"/share
        chmod 777 "$dir"/share
        cat > "$conf" <<EOF
[global]
    server role = standalone server
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    pid directory = $dir/run
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    private dir = $dir/private
    ncalrpc dir = $dir/run/ncalrpc
    passdb backend = tdbsam:$dir/private/passdb.tdb
    log file = $dir/log/smbd.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes

[$share]
    path = $dir/share
    read only = no
EOF
        id "$user" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$user"
        printf '%s\n%s\n' "$password" "$password" | smbpasswd -c "$conf" -s -a "$user" >/dev/null
        smbd -s "$conf" -D
        for _ in $(seq 50); do
            (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break
            sleep 0.2
        done
    fi
    echo "samba: host 127.0.0.1 (port 445), user $user, password $password, share $share, folder $dir/share"
    ;;
stop)
    for pid in "$dir"/run/smbd*.pid; do
        [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
    done
    echo "samba stopped"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
