# Stand-in ICS upload script (pre_upload/on_upload of a format; run by the ICS stand-in with the option
# file as $1): checks the uploaded file named by option input; an empty or missing file is refused by
# writing return_abort to ics_return.opt in option temp_dir (Loader.formatJob then stops the upload).
OPTFILE=$1
. "$(dirname "$0")/opt.sh"
input=$(opt input) || { echo "upload: option input missing"; exit 1; }
temp_dir=$(opt temp_dir) || { echo "upload: option temp_dir missing"; exit 1; }
if [ -s "$input" ]
then
   echo "upload: $input checked, $(wc -c < "$input") bytes"
else
   echo "upload: $input is missing or empty, upload aborted"
   printf 'return_abort\r\n' >> "$temp_dir/ics_return.opt"
fi
exit 0
