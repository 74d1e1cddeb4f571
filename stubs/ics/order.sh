# Stand-in ICS order script (run by the ICS stand-in with the option file as $1): copies each data file
# that the file named by option input_files (files.dat, one path a line, relative to option input_dir,
# the pool) lists into option output_dir.
OPTFILE=$1
. "$(dirname "$0")/opt.sh"
input_dir=$(opt input_dir) || { echo "order: option input_dir missing"; exit 1; }
output_dir=$(opt output_dir) || { echo "order: option output_dir missing"; exit 1; }
input_files=$(opt input_files) || { echo "order: option input_files missing"; exit 1; }
mkdir -p "$output_dir" || exit 1
n=0
while IFS= read -r f || [ -n "$f" ]
do
   f=${f%$'\r'}
   [ -n "$f" ] || continue
   cp "$input_dir/$f" "$output_dir/" || { echo "order: cannot copy $input_dir/$f"; exit 1; }
   echo "order: $f copied to $output_dir"
   n=$((n+1))
done < "$input_files"
echo "order $(opt orderno): $n file(s) delivered"
exit 0
