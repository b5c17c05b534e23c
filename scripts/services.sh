#!/usr/bin/env bash
# Starts what runs beside the service, each on 127.0.0.1 and only if its port is not already open:
# ZooKeeper (2181) from the project's zookeeper dependency and a one-node KRaft Kafka broker (9092)
# from org.apache.kafka:kafka_2.13. MariaDB and RabbitMQ are expected to run already.
# Data and logs go to target/services/.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/target/services"
mkdir -p "$dir"

is_up() { (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_up() {
	for _ in $(seq 1 120); do is_up "$1" && return 0; sleep 1; done
	echo "$2 did not open port $1; see $dir/$2.log" >&2; return 1
}

if ! is_up 2181 || ! is_up 9092; then
	mvn -q -B -Dstyle.color=never dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$dir/classpath" >&2
	cp=$(cat "$dir/classpath")
fi

if ! is_up 2181; then
	cat > "$dir/zoo.cfg" <<CFG
tickTime=2000
dataDir=$dir/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
CFG
	nohup java -Xmx256m -cp "$cp" org.apache.zookeeper.server.quorum.QuorumPeerMain "$dir/zoo.cfg" \
		> "$dir/zookeeper.log" 2>&1 &
	wait_up 2181 zookeeper
fi

if ! is_up 9092; then
	cat > "$dir/kafka.properties" <<CFG
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/kafka
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
CFG
	if [ ! -f "$dir/kafka/meta.properties" ]; then
		java -cp "$cp" kafka.tools.StorageTool format -c "$dir/kafka.properties" \
			-t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" > "$dir/kafka-format.log" 2>&1
	fi
	nohup java -Xmx512m -cp "$cp" kafka.Kafka "$dir/kafka.properties" > "$dir/kafka.log" 2>&1 &
	wait_up 9092 kafka
fi
