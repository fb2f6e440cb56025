-- Smack 3.2.1 keeps only the last <status/> of a MUC presence, and MultiUserChat.create()
-- waits for code 201 (room created). Prosody sends 201 before 110 (self presence), so the app's
-- create() would fail. Loaded on the user host: moves 201 to the end of such a presence.
local muc_user = "http://jabber.org/protocol/muc#user";

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", muc_user);
	if not x then return; end
	local created = false;
	for status in x:childtags("status") do
		if status.attr.code == "201" then created = true; end
	end
	if not created then return; end
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then return nil; end
		return tag;
	end);
	x:reset():tag("status", { code = "201" }):up();
end, 100);
