#!/usr/bin/env bash
# Copies the source tree to the folder both compilers read, less the files left out of the build
# (the pom's left.out list, paths relative to the source tree).
# usage: sources.sh SRC_DIR OUT_DIR "LIST"
set -euo pipefail
src=$1 out=$2 list=${3:-}
rm -rf "$out"; mkdir -p "$out"
cp -a "$src/." "$out/"
for f in $list; do
  [ -e "$src/$f" ] || { echo "sources.sh: $f (left.out) does not exist" >&2; exit 1; }
  rm -f "$out/$f"
done
