{
  "extension" "itf"
  "on_upload" [
    { "service" "upload" "script" "upload.sh" }
  ]
}
