#!/bin/sh
# Stand-in for the host ERP's installation: lays out the run folder RUN as the host would leave it
# (radar directory with its MTEFAuto.exe and MTEditor.exe commands, temp and download folders,
# the company's PKCS12 certificate, the SEFAZ stand-in's key and the program's truststore, the
# registry file read by stubs/reg and the chromedriver.exe link) and compiles the Java stand-ins.
# Usage: prepare.sh RUN
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
RUN=$(cd "$1" && pwd)
mkdir -p "$RUN/classes" "$RUN/tmp" "$RUN/download" "$RUN/host" "$RUN/certs" "$RUN/ajuda"
javac -nowarn -d "$RUN/classes" "$STUBS"/*.java

# The program joins paths with '\': "$RUN/radar\MTEFAuto.exe" is a file of that name in RUN.
for programa in MTEFAuto MTEditor; do
	printf '#!/bin/sh\nMTEF_DATA="%s/host" exec java -cp "%s/classes" %s "$@"\n' "$RUN" "$RUN" "$programa" > "$RUN/radar\\$programa.exe"
	chmod +x "$RUN/radar\\$programa.exe"
done

CERTS="$RUN/certs"
if [ ! -f "$CERTS/confianca.jks" ]; then
	keytool -genkeypair -alias sefaz -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
		-keystore "$CERTS/servidor.p12" -storepass servidor -dname "CN=www.nfe.fazenda.gov.br" \
		-ext "SAN=dns:www.nfe.fazenda.gov.br,dns:www1.nfe.fazenda.gov.br,dns:www.cte.fazenda.gov.br,dns:www1.cte.fazenda.gov.br,dns:localhost" 2>/dev/null
	keytool -exportcert -alias sefaz -keystore "$CERTS/servidor.p12" -storepass servidor -file "$CERTS/servidor.cer" 2>/dev/null
	keytool -importcert -noprompt -alias sefaz -file "$CERTS/servidor.cer" -keystore "$CERTS/confianca.jks" -storepass changeit 2>/dev/null
	keytool -genkeypair -alias empresa -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
		-keystore "$CERTS/empresa.p12" -storepass 123456 -dname "CN=EMPRESA TESTE LTDA:12345678000195" 2>/dev/null
fi

# Registry values read through stubs/reg (key, value name and data, tab separated)
printf '%s\t%s\t%s\n' \
	'HKEY_CURRENT_USER\Software\Microsoft\Windows\Shell\Associations\UrlAssociations\http\UserChoice' ProgId ChromeHTML \
	'HKEY_LOCAL_MACHINE\SOFTWARE\Classes\ChromeHTML\Application' ApplicationIcon "$STUBS/chromium,0" \
	'HKEY_LOCAL_MACHINE\SOFTWARE\WOW6432Node\WK Sistemas' Ajuda "$RUN/ajuda" > "$RUN/registro.txt"

ln -sf /usr/bin/chromedriver "$RUN/chromedriver.exe"
