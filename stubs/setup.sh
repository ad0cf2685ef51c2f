#!/usr/bin/env bash
# Sets up and starts the stand-ins for the hosts BelveRa talks to; safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
paquetes=()
command -v aapt >/dev/null || paquetes+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || paquetes+=(android-framework-res)
if [ ${#paquetes[@]} -gt 0 ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${paquetes[@]}" >/dev/null
fi
