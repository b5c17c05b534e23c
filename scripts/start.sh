#!/usr/bin/env bash
# Starts the service the way the Mario host would, in the stand-in host runner com.mario.MarioHost
# (stubs/): each line of stdin is one JSON request, each reply is printed as one JSON line on
# stdout; logs go to stderr. At end of input the service stops.
# Starts ZooKeeper and Kafka first when they are not running (scripts/services.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -q -B -Dstyle.color=never compile dependency:build-classpath -Dmdep.includeScope=runtime \
	-Dmdep.outputFile=target/runtime-classpath >&2
# the JVM flags that jdbi's cglib and Hazelcast need, as the tests take them from pom.xml
jvm_args=$(sed -n 's:.*<ams.jvm.args>\(.*\)</ams.jvm.args>.*:\1:p' pom.xml)
exec java $jvm_args -Dapplication.extensionsFolder=extensions \
	-cp "target/classes:$(cat target/runtime-classpath)" com.mario.MarioHost ams
