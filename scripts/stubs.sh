#!/usr/bin/env bash
# Builds and starts the stand-ins of stubs/ (Keycloak 8180, OpenAI-compatible API 8190, files
# server 8200, Neo4j Bolt 7687); arguments choose some of them (keycloak openai files neo4j).
# Installs Debian's tesseract-ocr and tesseract-ocr-spa when missing.
set -euo pipefail
cd "$(dirname "$0")/.."
sudo_() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }

if ! tesseract --list-langs 2>/dev/null | grep -qx spa; then
  sudo_ apt-get update -qq
  sudo_ env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq tesseract-ocr tesseract-ocr-spa >/dev/null
fi
mvn -B -q -DskipTests -pl stubs package
exec java -jar stubs/target/lhia-stubs.jar "$@"
