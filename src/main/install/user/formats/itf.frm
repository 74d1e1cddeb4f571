{
  "extension" "itf"
  "on_upload" [
    { "service" "upload" "script" "itf.sh" }
  ]
}
