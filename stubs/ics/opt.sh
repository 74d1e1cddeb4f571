# Stand-in ICS scripts' helper (sourced by the scripts beside it): opt NAME prints the value of option
# NAME from the option file "$OPTFILE" ("name value" lines, CRLF); status 1 when the option is missing.
opt()
{
   local line name
   while IFS= read -r line || [ -n "$line" ]
   do
      line=${line%$'\r'}
      name=${line%% *}
      if [ "$name" = "$1" ]
      then
         if [ "$line" = "$name" ]; then echo ""; else echo "${line#* }"; fi
         return 0
      fi
   done < "$OPTFILE"
   return 1
}
