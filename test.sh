#!/bin/bash
# The test command (README): installs what the build lacks, starts the backend, runs the tests with
# Maven under Robolectric and stops the backend again.
set -e
cd "$(dirname "$0")"
missing=()
command -v aapt >/dev/null || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v unzip >/dev/null || missing+=(unzip)
[ ${#missing[@]} = 0 ] || bash apt-install.sh "${missing[@]}"
bash stubs/backend/start.sh
trap 'bash stubs/backend/stop.sh' EXIT
mvn -B test
