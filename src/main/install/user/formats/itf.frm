{
  "extension" "itf"
  "on_upload" [
    { "service" "upload" "script" "il2geo.sh" }
  ]
}
