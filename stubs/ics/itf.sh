# Stand-in ICS upload script of the itf format (on_upload; run by the ICS stand-in with the option file
# as $1): indexes the INTERLIS 1 file named by option input into <option output>.idx, in the layout that
# Index.readHeader reads: a 1 x 1 page table, the data file's name, the model (MODL), the topics (TOPI,
# ";"-separated), the range of the STPT, LIPT and ARCP coordinates, the object count (OBJE), three
# skipped doubles and the range again. A missing or empty file, or one without coordinates, is refused
# as upload.sh refuses one: return_abort in ics_return.opt of option temp_dir.
OPTFILE=$1
. "$(dirname "$0")/opt.sh"
input=$(opt input) || { echo "itf: option input missing"; exit 1; }
output=$(opt output) || { echo "itf: option output missing"; exit 1; }
temp_dir=$(opt temp_dir) || { echo "itf: option temp_dir missing"; exit 1; }
if perl -MList::Util=min,max -e '
   open(IN, "<", $ARGV[0]) or exit 1;
   my ($model, @topics, @x, @y, $count) = ("");
   while (<IN>)
   {
      my @f = split;
      next unless @f;
      if ($f[0] eq "MODL") { $model = $f[1] }
      elsif ($f[0] eq "TOPI") { push @topics, $f[1] }
      elsif ($f[0] eq "OBJE") { $count++ }
      elsif ($f[0] =~ /^(STPT|LIPT|ARCP)$/) { push @x, $f[1]; push @y, $f[2] }
   }
   exit 1 unless @x;
   my @range = (min(@x), min(@y), max(@x), max(@y));
   (my $name = $ARGV[0]) =~ s{.*/}{};
   open(OUT, ">", $ARGV[1]) or exit 1;
   binmode OUT;
   print OUT pack("N3 (N/a*)3 d>4 N d>7", 1, 1, 0, $name, $model, join(";", @topics), @range, $count, 0, 0, 0, @range);
   close(OUT) or exit 1;' "$input" "$output.idx"
then
   echo "itf: $input indexed into $output.idx"
else
   echo "itf: $input is missing, empty or without coordinates, upload aborted"
   printf 'return_abort\r\n' >> "$temp_dir/ics_return.opt"
fi
exit 0
