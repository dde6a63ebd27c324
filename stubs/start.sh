#!/bin/sh
# Start script: stands in for the host ERP launching the program. Builds the jar (mvn package),
# lays out the run folder with stubs/prepare.sh, writes the parameter file as the host
# would, starts the SEFAZ stand-in (stubs/SefazServer.java) and starts the program with the JVM's
# hosts file, truststore and temp folder set and the stand-ins on PATH.
# Usage: sh stubs/start.sh [run folder, default ./run]; CTE=true starts it in CT-e mode.
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
RAIZ=$(dirname "$STUBS")
JAR="$RAIZ/target/consulta-nfe-1.0.jar"
(cd "$RAIZ" && mvn -q -B package -DskipTests)
sh "$STUBS/prepare.sh" "${1:-$RAIZ/run}"
RUN=$(cd "${1:-$RAIZ/run}" && pwd)

# Parameter file: company name, CNPJ/CPF, UF, download folder, data folder, CT-e flag,
# company code, user, section
printf '%s\n' "EMPRESA TESTE LTDA" "12.345.678/0001-95" 35 "$RUN/download/" "$RUN/radar\\dados" \
	"${CTE:-false}" 1 1 1 > "$RUN/parametros.txt"

java -cp "$RUN/classes" SefazServer "$STUBS/documentos" "$RUN/eventos.txt" "$RUN/certs/servidor.p12" servidor \
	> "$RUN/sefaz.log" 2>&1 &
SEFAZ=$!
trap 'kill $SEFAZ 2>/dev/null' EXIT INT TERM

cd "$RUN"
PATH="$STUBS:$PATH" REG_FILE="$RUN/registro.txt" java -Djdk.net.hosts.file="$STUBS/hosts" \
	-Djavax.net.ssl.trustStore="$RUN/certs/confianca.jks" -Djavax.net.ssl.trustStorePassword=changeit \
	-Djava.io.tmpdir="$RUN/tmp" -jar "$JAR" "$RUN/parametros.txt"
