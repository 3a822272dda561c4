#!/usr/bin/env bash
# Prepara lo que Gradle haría en un dispositivo real: desempaqueta los AAR (clases y recursos),
# compila y enlaza los recursos con aapt2 contra el framework-res.apk de Debian, conservando
# los ids del R.java de la app, y deja la configuración que Robolectric lee en el class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/flat" "$T/r"
mkdir -p "$T/aar" "$T/flat" "$T/r" "$T/classes/com/android/tools"

overlays=()
paquetes=()
for aar in "$T"/aars/*.aar; do
    nombre=$(basename "$aar" .aar)
    dir="$T/aar/$nombre"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$nombre.zip"
        overlays+=(-R "$T/flat/$nombre.zip")
        paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# Ids estables: los del R.java de la app (los estilos llevan puntos en su nombre de recurso)
awk '/static final class/ { tipo = $5 }
     /public static int/ { nombre = $4; id = $6; sub(";", "", id)
                           if (tipo == "style") gsub("_", ".", nombre)
                           print "com.elvilia.hormiguita:" tipo "/" nombre " = " id }' \
    src/main/java/com/elvilia/hormiguita/R.java > "$T/stable-ids.txt"

aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
    "${overlays[@]}" -R "$T/flat/app.zip" --auto-add-overlay \
    --stable-ids "$T/stable-ids.txt" --non-final-ids --java "$T/r" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")"

# El R de la app es el R.java del repositorio; solo se compilan los R de las bibliotecas
rm "$T/r/com/elvilia/hormiguita/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elvilia.hormiguita
PROPS
