#!/bin/bash
# Runs a command with the stand-in socket/photo server (stubs/socket-server) up, e.g.
#   bash stubs/stand-in.sh mvn -B test
# The app's host names (www. and photos.letchat.dating) are pointed at this machine only through
# the test JVM's settings, appended to the command as -Drun.args=... (see the pom's argLine):
# a hosts file and a trust store holding the stand-in's self-signed certificate.
cd "$(dirname "$0")/.." || exit 1
dir="$PWD/target/stand-in"
pw=changeit
mkdir -p "$dir/photos"

if [ ! -f "$dir/trust.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.letchat.dating" \
        -addext "subjectAltName=DNS:www.letchat.dating,DNS:photos.letchat.dating,DNS:localhost" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null || exit 1
    keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" \
        -keystore "$dir/trust.p12" -storetype PKCS12 -storepass "$pw" >/dev/null 2>&1 || exit 1
    echo "127.0.0.1 www.letchat.dating photos.letchat.dating localhost" > "$dir/hosts"
fi

if [ ! -d stubs/socket-server/node_modules ]; then
    (cd stubs/socket-server && npm ci --no-audit --no-fund >/dev/null) || exit 1
fi

STANDIN_CERT="$dir/cert.pem" STANDIN_KEY="$dir/key.pem" STANDIN_PHOTOS="$dir/photos" \
    node stubs/socket-server/server.js &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT

for i in $(seq 50); do
    if curl -sk -o /dev/null "https://localhost:8333/socket.io/?EIO=4&transport=polling" \
        && curl -sk -o /dev/null "https://localhost:443/"; then
        break
    fi
    if ! kill -0 $pid 2>/dev/null || [ "$i" = 50 ]; then
        echo "stand-in server did not start" >&2
        exit 1
    fi
    sleep 0.2
done

"$@" "-Drun.args=-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/trust.p12 -Djavax.net.ssl.trustStorePassword=$pw -Dstandin.photos=$dir/photos"
