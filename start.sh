#!/bin/sh
# Starts the app: MainActivity under Robolectric with the stand-ins of stubs/ (see Phone.java).
# Page calls come one a line on standard input; what the page gets is printed.
cd "$(dirname "$0")" || exit 1
mvn -q test-compile </dev/null || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.velrizo.jiliang.stubs.Phone
