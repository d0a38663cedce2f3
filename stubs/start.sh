#!/usr/bin/env bash
# The app's start: the stand-in servers, then MainActivity under Robolectric (stubs/android/StartApp.kt).
# Each argument is a step the user takes: the text (or an icon's label) of what to tap, or type:<text> to type
# into the input.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-server.sh
steps=$(printf '%s\n' "$@")
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstyle.color=never -Dsteps="$steps" | grep -v 'WARN: Android SDK'
