#!/usr/bin/env bash
# Android "mini AGP" for Maven: unpack AARs, make their res/ digestible for Debian's aapt
# (v1, API 29), run aapt, put AAR classes on the class path.
# Inputs (written by maven-dependency-plugin:build-classpath): target/aar-main.txt, target/aar-all.txt
# Outputs: target/classes (AAR classes), target/test-classes (test-only AAR classes),
#          target/generated-sources/r (R.java for app + each library package), target/resources.ap_
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/src-main"

# --- the sources that compile: src/main/java less the files named in sources-left-out.txt, and stubs/main
mkdir -p "$T/src-main"
(cd src/main/java && find . -name '*.java' -o -name '*.kt') | sed 's#^\./##' | sort \
  | { grep -vxF -f <(grep -v '^#' sources-left-out.txt | sed '/^$/d') || true; } \
  | (cd src/main/java && xargs -r cp --parents -t "../../../$T/src-main")
cp -r stubs/main/java/. "$T/src-main/"   # stand-ins for outside code that is not served (see README)
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

main=$(tr ':' '\n' < "$T/aar-main.txt")
all=$(tr ':' '\n' < "$T/aar-all.txt")

S=()          # -S res dirs, in class path order (first wins in aapt)
LIBR=()       # package=R.txt of every library that needs an R class
for aar in $all; do
  [ -f "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  dest="$T/test-classes"; grep -qxF "$aar" <<<"$main" && dest="$T/classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    LIBR+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
  fi
done

# --- make aapt2-era library resources acceptable to aapt v1 / API-29 framework-res ---------------
R=("$T"/aar/*/res)
# 1. qualifiers v30+ reference API-31+ framework attrs/colors (android:lStar, @android:color/system_*)
rm -rf "$T"/aar/*/res/*-v3[0-9] "$T"/aar/*/res/*-v3[0-9]-*
vals=$(find "${R[@]}" -path '*/values*/*.xml')
others=$(find "${R[@]}" -name '*.xml' ! -path '*/values*')
# 2. <id name=x/> shorthand; <dimen>30%</dimen>; format= on android: attrs in styleables (constraintlayout)
# 3. androidx.core >= 1.7: <attr name="android:lStar"/> in ColorStateListItem -> app attr "android_lStar"
#    (keeps the field R.styleable.ColorStateListItem_android_lStar that core's code links against)
[ -n "$vals" ] && perl -pi -e '
  s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
  s#<dimen name="([^"]+)">\s*(-?[0-9.]+%p?)\s*</dimen>#<item name="$1" type="dimen">$2</item>#g;
  s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g;
  s#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g;' $vals
# 4. forward references "@id/x" in layouts (aapt2 resolves them, aapt v1 needs "@+id/x")
[ -n "$others" ] && perl -pi -e 's#"\@id/#"\@+id/#g' $others
# 5. aapt2 <macro> (material >= 1.8): inline @macro/name, drop the definitions
macros=$(grep -l '<macro ' $vals || true)
if [ -n "$macros" ]; then
  perl -0777 -ne 'while(/<macro name="([^"]+)">(.*?)<\/macro>/sg){print "$1\t$2\n"}' $macros > "$T/macros.tsv"
  perl -i -0777 -pe 's#\s*<macro name="[^"]+">.*?</macro>##sg' $macros
  users=$(grep -rl '@macro/' "${R[@]}" || true)
  [ -n "$users" ] && perl -i -pe 'BEGIN{open F,"'"$T/macros.tsv"'";while(<F>){chomp;my($k,$v)=split/\t/,$_,2;$m{$k}=$v}}
    s#\@macro/([A-Za-z0-9_.]+)#exists $m{$1}?$m{$1}:"\@macro/$1"#ge' $users
fi

# --- aapt: resources.ap_ (for Robolectric), R.java + R.txt for the app -----------------------------
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${S[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  --extra-packages app:core:menu:com.torrofen.printservice:com.torrofen.printhand.rendering \
  -J "$T/generated-sources/r" --output-text-symbols "$T" \
  -F "$T/resources.ap_"
# --- R class per library package: the names in the AAR's R.txt, the values from the app's R.txt ----
# (what AGP does; far smaller than aapt --extra-packages, which writes every symbol into every R)
perl -e '
  my ($app, $out, @libs) = @ARGV; my %v;
  open A, $app or die; while (<A>) { $v{"$2 $3"} = $4 if /^(int|int\[\]) (\w+) (\w+) (.*)$/ } close A;
  for (@libs) {
    my ($pkg, $rtxt) = split /=/; my %cls; my $miss = 0;
    open R, $rtxt or die; while (<R>) { next unless /^(int|int\[\]) (\w+) (\w+) (.*)$/;
      my $val = $v{"$2 $3"}; unless (defined $val) { $val = $4; $miss++ }   # dropped (-v31) => placeholder
      push @{$cls{$2}}, "    public static final $1 $3 = $val;\n" } close R;
    (my $dir = "$out/$pkg") =~ s#\.#/#g; system("mkdir", "-p", $dir);
    open J, ">$dir/R.java" or die; print J "package $pkg;\n\npublic final class R {\n";
    for my $t (sort keys %cls) { print J "  public static final class $t {\n", @{$cls{$t}}, "  }\n" }
    print J "}\n"; close J; print STDERR "aar-prep: R for $pkg: $miss symbol(s) kept as placeholders\n" if $miss;
  }' "$T/R.txt" "$T/generated-sources/r" "${LIBR[@]}"
echo "aar-prep: $(wc -w <<<"$all") AARs, $((${#S[@]} / 2)) res dirs, ${#LIBR[@]} library R classes"
