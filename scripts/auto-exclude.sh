#!/usr/bin/env bash
# Dev helper: grows an exclusion list until the rest compiles. Usage: auto-exclude.sh LIST BUILD_DIR
list="$1"; bd="$2"; touch "$list"
for i in $(seq 1 40); do
  mvn -q -B -o -Dbuild.dir="$bd" -Dexcluded.file="$list" compile > "$bd.log" 2>&1 && { echo "compiles after $i rounds"; exit 0; }
  new=$(grep -oE "$bd/build-src/[^:]+\.(kt|java)" "$bd.log" | sed "s|$bd/build-src/||" | sort -u)
  [ -z "$new" ] && { echo "no file named in errors"; tail -30 "$bd.log"; exit 1; }
  echo "$new" >> "$list"; sort -u -o "$list" "$list"
  echo "round $i: $(echo "$new" | wc -l) more excluded, $(wc -l < "$list") total"
done
