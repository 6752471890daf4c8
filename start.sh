#!/usr/bin/env bash
# The start: AppLauncher starts the stand-in server from stubs/ and the launcher activity in Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
