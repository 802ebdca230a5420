#!/bin/sh
# Stand-in for the AWS IoT endpoint the cloud listener talks to (H10): Debian's mosquitto MQTT
# broker with client-certificate TLS on port 443, where the IoT SDK connects (point config.json's "cloudEndpoint" at
# "localhost"). The certificates are made here at run time with openssl: a throw-away CA, the
# broker's certificate for localhost, and the program's client certificate and CA file under the
# names CloudListener reads from ./certs (so run this from the folder the program starts in).
# Usage: stubs/cloud/broker.sh [WORKDIR]   (broker files go in WORKDIR, default certs/broker)
set -e
W="${1:-certs/broker}"
mkdir -p certs "$W"
C="$PWD/certs"
W="$(cd "$W" && pwd)"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=cloud-stand-in-ca -keyout "$W/ca.key" \
  -out "$C/AmazonRootCA1.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout "$W/broker.key" -out "$W/broker.csr" 2>/dev/null
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > "$W/broker.ext"
openssl x509 -req -in "$W/broker.csr" -CA "$C/AmazonRootCA1.pem" -CAkey "$W/ca.key" -CAcreateserial -days 2 \
  -extfile "$W/broker.ext" -out "$W/broker.crt" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=director -keyout "$C/thunder-director-private.pem" \
  -out "$W/client.csr" 2>/dev/null
openssl x509 -req -in "$W/client.csr" -CA "$C/AmazonRootCA1.pem" -CAkey "$W/ca.key" -CAcreateserial -days 2 \
  -out "$C/thunder-director-certificate.pem.crt" 2>/dev/null
cat > "$W/mosquitto.conf" <<CONF
user $(id -un)
listener 443
cafile $C/AmazonRootCA1.pem
certfile $W/broker.crt
keyfile $W/broker.key
require_certificate true
allow_anonymous true
log_type all
CONF
exec mosquitto -c "$W/mosquitto.conf"
