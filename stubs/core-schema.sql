-- Stand-in data for the core database core.53.db: the schema (the real data comes from the download server, which can't be had).
-- Table and column names are those of model/CitationsProvider.Core and its projection maps.
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE book (ID INTEGER PRIMARY KEY, ParentBookID INTEGER, Abbr TEXT, CiteAbbr TEXT, CiteFull TEXT,
  FullName TEXT, BackName TEXT, GridName TEXT, TOCName TEXT, WebTitle TEXT, JSTTitle TEXT,
  NumChapters INTEGER, URLPath TEXT, Subdiv TEXT, CitationCount INTEGER);
CREATE TABLE citation (ID INTEGER PRIMARY KEY, TalkID INTEGER, BookID INTEGER, Chapter INTEGER, Verses TEXT,
  Flag TEXT, MinVerse INTEGER, MaxVerse INTEGER, Page INTEGER, Volume INTEGER, ColumnAB TEXT);
CREATE INDEX citation_book ON citation (BookID, Chapter);
CREATE TABLE scripture (ID INTEGER PRIMARY KEY, BookID INTEGER, Chapter INTEGER, Verse INTEGER, Flag TEXT, Text BLOB);
CREATE INDEX scripture_book ON scripture (BookID, Chapter);
CREATE TABLE next_chapter (BookChapter INTEGER PRIMARY KEY, NextBookChapter INTEGER, PrevBookChapter INTEGER);
CREATE TABLE next_talk (TalkID INTEGER PRIMARY KEY, NextTalkID INTEGER, PrevTalkID INTEGER);
CREATE TABLE talk (ID INTEGER PRIMARY KEY, Corpus TEXT, URL TEXT, Title TEXT, Date TEXT, SpeakerID INTEGER,
  ListenURL TEXT, WatchURL TEXT);
CREATE TABLE speaker (ID INTEGER PRIMARY KEY, GivenNames TEXT, LastNames TEXT, Abbr TEXT, Info TEXT, NameSort TEXT);
CREATE TABLE conference (ID INTEGER PRIMARY KEY, Description TEXT, Abbr TEXT, Year INTEGER, Annual TEXT, IssueDate TEXT);
CREATE TABLE conf_session (ID INTEGER PRIMARY KEY, ConferenceID INTEGER, Description TEXT, Abbr TEXT, Date TEXT,
  Sequence INTEGER);
CREATE TABLE conference_talk (ID INTEGER, TalkID INTEGER PRIMARY KEY, SessionID INTEGER, StartPageNum INTEGER,
  EndPageNum INTEGER, Sequence INTEGER);
CREATE TABLE jod_discourse (TalkID INTEGER PRIMARY KEY, Volume INTEGER, Discourse INTEGER, StartPageNum INTEGER,
  EndPageNum INTEGER, PageHeader TEXT, TitleSort TEXT);
CREATE TABLE stpjs_page (TalkID INTEGER PRIMARY KEY, Page INTEGER);
CREATE TABLE jdtopic (ID INTEGER PRIMARY KEY, ParentID INTEGER, TopicText TEXT, TargetID INTEGER, TargetType TEXT);
CREATE TABLE jdcite (ID INTEGER PRIMARY KEY, JdtopicID INTEGER, SpeakerID INTEGER, Pages TEXT, TargetVolume INTEGER,
  TargetPage INTEGER, TargetDiscourse INTEGER);
CREATE TABLE jdalso (ID INTEGER PRIMARY KEY, JdtopicID INTEGER, AlsoText TEXT, TargetJdtopicID INTEGER);
