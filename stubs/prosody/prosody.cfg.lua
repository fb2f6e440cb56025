-- Stand-in XMPP server for the app's live sessions (Debian's prosody), for this machine only:
-- loopback, c2s on 5222, plain SASL allowed without TLS, a multi-user chat component
-- conference.localhost. Data, pid and log go under the run directory that start.sh makes
-- (default /tmp/calvitia-prosody, or $PROSODY_RUN_DIR); nothing is written under /etc or /var.
-- The stub server registers each user it signs up with prosodyctl against this file.

local run_dir = os.getenv("PROSODY_RUN_DIR") or "/tmp/calvitia-prosody"
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
certificates = run_dir
log = { info = run_dir .. "/prosody.log"; error = run_dir .. "/prosody.err"; }

-- Runs as whoever starts it (root on the CI machine), in the foreground.
run_as_root = true
daemonize = false

admins = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "version"; "uptime"; "time"; "ping";
	"presence"; "message"; "iq"; "posix"; "legacyauth";
}
modules_disabled = { "tls"; "s2s"; "dialback"; "http"; "bosh"; "websocket"; "c2s_tls" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
component_ports = { }

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"

Component "conference.localhost" "muc"
	restrict_room_creation = false
