# Stand-in ICS product script (run by the ICS stand-in with the option file as $1): copies the objects
# in the serial file named by option input to the file named by option output.
OPTFILE=$1
. "$(dirname "$0")/opt.sh"
input=$(opt input) || { echo "product: option input missing"; exit 1; }
output=$(opt output) || { echo "product: option output missing"; exit 1; }
cp "$input" "$output" || exit 1
echo "product $(opt product): $(opt min) .. $(opt max) for $(opt user), $(wc -c < "$output") bytes"
exit 0
