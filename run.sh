#!/usr/bin/env bash
# Builds the project, then starts the stand-in server with SyvoVio and the FastLogin stand-in in run/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package < /dev/null
mkdir -p run && cd run
exec java -cp ../stubs/bukkit/target/bukkit-stub-1.0.0-server.jar:../stubs/fastlogin/target/fastlogin-stub-1.0.0.jar:../plugin/target/SyvoVio.jar org.bukkit.standin.Main
