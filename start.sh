#!/bin/bash
# Starts the stand-in backend, then the app in its host here (Robolectric): SplashActivity on to
# MainActivity; prints the texts on the screen and writes target/screen.png.
cd "$(dirname "$0")"
node stubs/server/server.js &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false
