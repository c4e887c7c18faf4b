#!/usr/bin/env bash
# Builds and starts the stand-in for the AI backend (stubs/ai-service) in the background,
# unless something already answers on its port; waits until it answers.
set -euo pipefail
cd "$(dirname "$0")/ai-service"
port=5001
if curl -sf "http://127.0.0.1:$port/collections" >/dev/null 2>&1; then
    exit 0
fi
mvn -q -B package -DskipTests
jar=$(ls target/*.jar | grep -v original | head -n 1)
nohup java -jar "$jar" > target/ai-service.log 2>&1 &
for _ in $(seq 1 60); do
    if curl -sf "http://127.0.0.1:$port/collections" >/dev/null 2>&1; then
        exit 0
    fi
    sleep 1
done
echo "AI stand-in did not start; see stubs/ai-service/target/ai-service.log" >&2
exit 1
