#!/usr/bin/env bash
# SUSTITUTO (stand-in) de la ARA: genera credenciales de demostración con openssl.
# Uso: credenciales.sh <directorio> [contraseña]   (contraseña por omisión: demo1234)
# Deja en <directorio>:
#   ara.cer, ara.key                 certificado y clave de la ARA
#   usuario1.cer, usuario1.key       usuario registrado (su .cer también en registrados/)
#   usuario2.cer, usuario2.key       usuario no registrado
# Las claves .key son PKCS#8 DER cifradas con la contraseña.
set -eu
dir=${1:?"Uso: $0 <directorio> [contraseña]"}
pwd_=${2:-demo1234}
mkdir -p "$dir/registrados"
crea() { # nombre CN
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/$1.tmp" -out "$dir/$1.cer" \
    -subj "/CN=$2/O=Demo DocSec/C=MX" -days 3650 -set_serial "0x$(openssl rand -hex 8)" 2>/dev/null
  openssl pkcs8 -topk8 -v2 aes-256-cbc -in "$dir/$1.tmp" -outform DER -out "$dir/$1.key" -passout "pass:$pwd_"
  rm -f "$dir/$1.tmp"
}
crea ara "ARA de demostracion"
crea usuario1 "Usuario Uno"
crea usuario2 "Usuario Dos"
cp "$dir/usuario1.cer" "$dir/registrados/"
echo "Credenciales creadas en $dir (contraseña: $pwd_)"
