#!/bin/bash
# The test command (README): starts the backend (installing what it lacks), runs the tests with Maven
# under Robolectric (the build installs aapt when it is missing) and stops the backend again.
set -e
cd "$(dirname "$0")"
bash stubs/backend/start.sh
trap 'bash stubs/backend/stop.sh' EXIT
mvn -B test
