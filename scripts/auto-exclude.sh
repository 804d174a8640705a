#!/usr/bin/env bash
# Dev helper: grows an exclusion list until the rest (main and test sources) compiles.
# Usage: auto-exclude.sh LIST BUILD_DIR [GOAL]   (GOAL defaults to test-compile)
list="$1"; bd="$2"; goal="${3:-test-compile}"; touch "$list"
for i in $(seq 1 40); do
  mvn -q -B -o -Dbuild.dir="$bd" -Dexcluded.file="$list" "$goal" > "$bd.log" 2>&1 && { echo "compiles after $i rounds"; exit 0; }
  new=$(grep -oE "$bd/build(-test)?-src/[^:]+\.(kt|java)" "$bd.log" | sed -E "s#$bd/build(-test)?-src/##" | sort -u)
  [ -z "$new" ] && { echo "no file named in errors"; tail -30 "$bd.log"; exit 1; }
  echo "$new" >> "$list"; sort -u -o "$list" "$list"
  echo "round $i: $(echo "$new" | tr '\n' ' ')"
done
