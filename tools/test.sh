#!/usr/bin/env bash
# Builds, then runs the tests offline inside a new network namespace (run as root) that has only loopback
# and a Wi-Fi-like interface: wlan0 with the test address 192.168.77.1/24, the other end of a veth pair.
# The share server binds to that address, and no test can reach another machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -DskipTests test
exec unshare -n sh -c 'ip link set lo up && ip link add wlan0 type veth peer name wlan1 &&
    ip addr add 192.168.77.1/24 dev wlan0 && ip link set wlan0 up && ip link set wlan1 up &&
    mvn -o -B -ntp test'
