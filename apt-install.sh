#!/bin/bash
# Installs the Debian packages named on the command line (resources.sh and stubs/backend/start.sh
# pass the ones that are missing).
set -e
sudo=
[ "$(id -u)" = 0 ] || sudo=sudo
$sudo apt-get update -qq
$sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@"
