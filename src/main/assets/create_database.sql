-- The local message store (etc/Db). Its reader joins lines with no separator, so every line
-- break here falls after a bracket or a comma; statements end with ';'.
CREATE TABLE message (
_id INTEGER PRIMARY KEY AUTOINCREMENT,
remote_id INTEGER,
message TEXT,
html TEXT,
"to" TEXT,
"from" TEXT,
timestamp TEXT,
direction TEXT,
environment_id TEXT,
username TEXT,
deleted INTEGER DEFAULT 0);
