#!/usr/bin/env bash
# Hand-kept Dagger/Hilt output in src/main/java (FooViewModel_HiltModules.java, ..._Factory.java, ...).
# Found by experiment: Dagger skips an @Inject Foo_Factory whose class already exists in the sources,
# but always rewrites module factories (FooModule_ProvideXFactory, Foo_HiltModules_KeyModule_ProvideFactory)
# and Hilt always writes Foo_HiltModules ("duplicate class" inside kapt; Hilt also rejects kept
# modules without @InstallIn). Those two kinds must be hidden from kapt. kotlin-maven-plugin's kapt always reads every compile
# source root, so the build's <sourceDirectory> is target/java-src (symlinks to src/main/java):
#   before kapt: target/java-src = src/main/java minus kept *_HiltModules*.java and *Module_*Factory.java
#   after  kapt: those kept files -> target/kept-src (added as a source root by build-helper);
#                drop any generated file whose path also exists in src/main/java (the kept one wins)
set -euo pipefail
cd "$(dirname "$0")/.."
GEN=target/generated-sources/kapt/compile
HIDE=(-name '*_HiltModules*.java' -o -name '*Module_*Factory.java' -o -name '*_GeneratedInjector.java')
case "${1:?before|after}" in
  before)
    # spike2: incremental (non-clean) builds. Dagger skips generating any class that already exists on the
    # classpath, and target/classes (on kapt's classpath) still holds last build's javac output, which
    # maven-compiler-plugin then deletes before recompiling: "cannot find symbol DaggerSpikeApp_HiltComponents_SingletonC".
    # So drop the .class files of everything kapt generated last time (and of the kept sources) before kapt runs.
    for dir in "$GEN" target/kept-src; do
      [ -d "$dir" ] || continue
      (cd "$dir" && find . -name '*.java') | while read -r f; do
        b="target/classes/${f%.java}"; rm -f "$b.class" "$b"\$*.class
      done
    done
    rm -rf target/java-src; mkdir -p target/java-src
    cp -rs "$PWD/src/main/java/." target/java-src/
    find target/java-src \( "${HIDE[@]}" \) -delete ;;
  after)
    rm -rf target/kept-src; mkdir -p target/kept-src
    (cd src/main/java && find . \( "${HIDE[@]}" \) -exec cp --parents {} ../../../target/kept-src/ \;)
    [ -d "$GEN" ] || exit 0
    (cd "$GEN" && find . -name '*.java') | while read -r f; do
      if [ -f "src/main/java/$f" ]; then rm "$GEN/$f"; echo "kept $f (generated copy dropped)"; fi
    done ;;
esac
