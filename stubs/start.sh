#!/usr/bin/env bash
# The app's start: the stand-in servers, then MainActivity under Robolectric (stubs/android/StartApp.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-server.sh
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
