-- The chat server of the app (XMPP, im.sample.example:5222) is replaced here by the real thing:
-- Debian's prosody, on the loopback address that stubs/hosts gives im.sample.example. TLS is
-- required (the key of stubs/stubserver.p12, which the JVM trusts), in-band registration is open,
-- and multi-user chat runs on conference.im.sample.example. Started by stubs/xmpp/start, which
-- sets XMPP_RUN_DIR (data, pid, log and the key in PEM) and XMPP_ADDRESS.
local run = os.getenv("XMPP_RUN_DIR")

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }

c2s_interfaces = { os.getenv("XMPP_ADDRESS") }
c2s_ports = { 5222 }
s2s_ports = {}
http_ports = {}
https_ports = {}

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "posix" }
modules_disabled = { "s2s" }
authentication = "internal_hashed"
allow_registration = true
min_seconds_between_registrations = 0
c2s_require_encryption = true
ssl = { key = run .. "/key.pem", certificate = run .. "/cert.pem" }

VirtualHost "im.sample.example"

Component "conference.im.sample.example" "muc"
	restrict_room_creation = false
	muc_room_locking = false
