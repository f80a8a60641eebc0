-- Stand-in data for the content database content.53.db: the schema (the real data comes from the download server, which can't be had).
-- talkbody.Text: two bytes, then the zlib stream of the talk's UTF-8 HTML (util/CompressionHandler.java); the rows are
-- built by StubData from stubs/talks/<TalkID>.html.
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE talkbody (TalkID INTEGER PRIMARY KEY, Text BLOB);
